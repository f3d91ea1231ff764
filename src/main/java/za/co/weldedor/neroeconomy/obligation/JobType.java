package za.co.weldedor.neroeconomy.obligation;

/** The kinds of job. */
public enum JobType {
    /**
     * A job's type is fixed when it is created. EconomyJob's claim, reopen and with- methods carry
     * it through unchanged.
     */
    CONTRACT, DELIVERY, BOUNTY
}
