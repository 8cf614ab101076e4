package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 10: operation jobs. */
final class OperationJobs {

    private OperationJobs() {
    }

    static void register(BackendStub b) {
    }
}
