package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 8: home and navigation jobs. */
final class HomeJobs {

    private HomeJobs() {
    }

    static void register(BackendStub b) {
    }
}
