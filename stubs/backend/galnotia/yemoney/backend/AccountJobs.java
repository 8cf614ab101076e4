package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 7: account and security jobs. */
final class AccountJobs {

    private AccountJobs() {
    }

    static void register(BackendStub b) {
    }
}
