package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 11: money jobs. */
final class MoneyJobs {

    private MoneyJobs() {
    }

    static void register(BackendStub b) {
    }
}
