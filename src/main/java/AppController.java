//AppController: this interface acts as
//command dispatcher for the application.
//Forms send commands to the controller,
//which dispatches them to the appropriate
//method.
public interface AppController {
    public void showMain();
    public void showMessages();
    public void showSettings();
    public void saveMessage(String action, Message message, Object item);
    public void sendMessage(String action, Message message, Object item);
    public void storeValue(String key, Object item);
    /**
     * InstallForm passes true after opening the update URL.
     */
    public void destroyApp(boolean unconditional);        
    public void showError(String message);
    public void showAlert(String message);
    public void finishWork();
    public void goBack();
    public void showNotice(String message);
    public void showProgress();
    public void showConfirm();
    /**
     * May throw; callers must handle the exception.
     */
    public boolean isAllowed(String feature) throws Exception;
}
