package unnamed;

import com.dalvomex.CheckPasswordCallback;
import com.dalvomex.MLUser;
import com.dalvomex.MLUserManager$7;
import com.dalvomex.exception.MLException;

/**
 * Runs after the password check and saves task.val$d as the password on the current user's object
 * id only when the check succeeds.
 */
public class PasswordUpdateCallback extends CheckPasswordCallback{
    final MLUserManager$7 task;
    public PasswordUpdateCallback(MLUserManager$7 task) {
        this.task = task;
    }

    @Override
    public void done(MLException e) {
        // A failed check goes to task.val$c, if there is one, and nothing is saved.
        if(e!=null){
            if(task.val$c!=null){
                task.val$c.a(null,e);
            }
            return;
        }
        MLUser currentUser = MLUser.getCurrentUser();
        // This fresh user holds only the password and the current user's object id.
        MLUser user = new MLUser();
        user.setPassword(task.val$d);
        user.setObjectId(currentUser.getObjectId());
        UserRequests.saveUser(user,task.val$c).execute();
    }
}
