package unnamed;

/**
 * The chosen user name belongs to another account.
 */
public final class UserNameTakenException extends Exception {

}
