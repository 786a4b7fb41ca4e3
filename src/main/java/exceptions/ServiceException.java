package exceptions;

/**
 * Unchecked failure of the service, with the account id of the caller it failed for (null when unknown).
 */
public class ServiceException extends RuntimeException {

    private final String accountId;

    public ServiceException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public ServiceException(String message, Throwable cause, String accountId) {
        super(message, cause);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
