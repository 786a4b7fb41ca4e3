package identity;

/**
 * The identity of the caller: the account on whose behalf the data layer is used.
 */
public class Token {

    // the account that background work runs under
    private static final String BACKGROUND_ACCOUNT_ID = "background";

    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public static Token backGroundAccessToke() {
        return new Token(BACKGROUND_ACCOUNT_ID);
    }
}
