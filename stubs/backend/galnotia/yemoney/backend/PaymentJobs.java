package galnotia.yemoney.backend;

/** The stand-in's endpoints of issue 9: top-up and bill payment jobs. */
final class PaymentJobs {

    private PaymentJobs() {
    }

    static void register(BackendStub b) {
    }
}
