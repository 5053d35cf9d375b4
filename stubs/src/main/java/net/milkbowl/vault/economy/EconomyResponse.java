// Stand-in for the Vault API: only the members NxAuctionHouse calls.
package net.milkbowl.vault.economy;

/** The outcome of a withdrawal or deposit. */
public class EconomyResponse {
    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    /** Amount asked to change. */
    public final double amount;
    /** Balance after the call. */
    public final double balance;
    public final ResponseType type;
    /** Why it failed, or null. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
