package unnamed;

import com.dalvomex.ChangePasswordCallback;
import com.dalvomex.CheckPasswordCallback;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;

/**
 * Runs after the password check and saves newPassword as the password on the current user's object
 * id only when the check succeeds.
 */
public class PasswordUpdateCallback extends CheckPasswordCallback{
    final String newPassword;
    final ChangePasswordCallback callback;
    public PasswordUpdateCallback(String newPassword, ChangePasswordCallback callback) {
        this.newPassword = newPassword;
        this.callback = callback;
    }

    @Override
    public void done(MLException e) {
        // A failed check goes to the callback, if there is one, and nothing is saved.
        if(e!=null){
            if(callback!=null){
                callback.a(null,e);
            }
            return;
        }
        MLUser currentUser = MLUser.getCurrentUser();
        // This fresh user holds only the password and the current user's object id.
        MLUser user = new MLUser();
        user.setPassword(newPassword);
        user.setObjectId(currentUser.getObjectId());
        UserRequests.changePassword(user,callback).execute();
    }
}
