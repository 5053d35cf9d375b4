// Stand-in for the Vault API: only the members NxAuctionHouse calls.
package net.milkbowl.vault.economy;

/** The outcome of a withdrawal or deposit. */
public class EconomyResponse {
    public enum ResponseType {
        SUCCESS, FAILURE
    }

    public final ResponseType type;
    /** Why it failed, or null. */
    public final String errorMessage;

    public EconomyResponse(ResponseType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
