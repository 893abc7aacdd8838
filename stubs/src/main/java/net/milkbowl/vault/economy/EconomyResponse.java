// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse); not the real plug-in.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
    }
}
