//AppController: this interface acts as
//command dispatcher for the application.
//Forms send commands to the controller,
//which dispatches them to the appropriate
//method.
public interface AppController {
    public void showMain();
    public void showConnecting();
    public void showOffline();
    public void addMessage(String box, Message message, Object key);
    public void updateMessage(String box, Message message, Object key);
    public void removeMessage(String box, Object key);
    /**
     * InstallForm passes true after opening the update URL.
     */
    public void destroyApp(boolean unconditional);        
    public void showError(String message);
    public void showAlert(String message);
    public void showProfileSaved();
    public void goBack();
    public void clearFolder(String box);
    public void showRegistered();
    public void showConfirm();
    /**
     * May throw; callers must handle the exception.
     */
    public boolean openUrl(String url) throws Exception;
}
