package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 13: report and list jobs. */
final class ReportJobs {

    private ReportJobs() {
    }

    static void register(BackendStub b) {
    }
}
