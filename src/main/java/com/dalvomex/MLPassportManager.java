/*
 * Static entry points for passport and linked-user operations. Each method captures its arguments
 * in a Runnable queued on DalvoMex.cloudDataService. That Runnable asks PassportCommandCreator for
 * the matching Command and executes it on the executor's thread, so the method returns at once and
 * results reach only the callback. Saving goes instead through MLDataManager's deep save chain,
 * using a creator that yields passport save commands.
 */
package com.dalvomex;

public final class MLPassportManager {

    /**
     * Private, so the class serves only as a holder of static methods.
     */
    private MLPassportManager() {
    }

    /**
     * Arguments are final so the anonymous Runnable can capture them. The command is built on the
     * background thread, not the caller's.
     */
    public static void signUpInBackground(final MLPassport passport, final SignUpCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructSignUp(passport, callback);
                command.execute();
            }
        });
    }

    public static void logInInBackground(final String name, final String password, final LogInCallback<MLPassport> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructLogin(name, password, callback);
                command.execute();
            }
        });
    }

    public static void getInfoInBackground(final MLPassport passport, final GetCallback<MLPassport> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructGetInfo(passport, callback);
                command.execute();
            }
        });
    }

    public static void getInfoWithAppInBackground(final MLPassport passport, final GetCallback<MLUser> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructGetUserInfo(passport, callback);
                command.execute();
            }
        });
    }

    /**
     * No task is queued here; scheduling is left to MLDataManager.makeDeepSaveChain through
     * deepSave.
     */
    public static void saveInBackground(MLPassport passport, SaveCallback callback) {
        deepSave(passport, callback);
    }

    public static void saveInBackground(MLPassport passport) {
        // The caller supplies no callback, so a null callback is passed on.
        saveInBackground(passport, null);
    }

    /**
     * The type parameter lets the creator be typed to the passport's own class. The creator turns
     * any object and callback it is given into a PassportCommandCreator save command.
     */
    private static <T extends MLPassport> void deepSave(T passport, SaveCallback callback) {
        MLDataManager.CommandCreator<T> creator = new MLDataManager.CommandCreator<T>() {
            @Override
            public Command create(T object, SaveCallback callback) {
                return PassportCommandCreator.constructSave(object, callback);
            }
        };
        MLDataManager.makeDeepSaveChain(passport, callback, creator);
    }

    /**
     * The coin amount is passed unchanged to the command, with no range check here.
     */
    public static void earnCoinInBackground(final MLPassport dataObject, final int coinValue, final EarnCoinCallback earnCoinCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructEarnCoin(dataObject, coinValue, earnCoinCallback);
                command.execute();
            }
        });
    }

    public static void consumeCoinInBackground(final MLPassport dataObject, final int coinValue, final ConsumeCoinCallback consumeCoinCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructConsumeCoin(dataObject, coinValue, consumeCoinCallback);
                command.execute();
            }
        });
    }


    public static void logOutInBackground(final MLPassport passport, final LogOutCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructLogout(passport, callback);
                command.execute();
            }
        });
    }

    /**
     * The third-party account id and token go into the link command together with the user to
     * link, while unlinking needs only the user.
     */
    public static void linkInBackground(final String tAccountId, final String tToken, final MLUser user, final SaveCallback saveCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructLinkUser(tAccountId, tToken, user, saveCallback);
                command.execute();
            }
        });
    }

    public static void unlinkInBackground(final MLUser user, final SaveCallback saveCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PassportCommandCreator.constructUnLinkUser(user, saveCallback);
                command.execute();
            }
        });
    }
}
