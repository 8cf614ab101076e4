package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 12: wifi card jobs. */
final class WifiJobs {

    private WifiJobs() {
    }

    static void register(BackendStub b) {
    }
}
