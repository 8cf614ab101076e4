package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 14: notification jobs. */
final class NoteJobs {

    private NoteJobs() {
    }

    static void register(BackendStub b) {
    }
}
