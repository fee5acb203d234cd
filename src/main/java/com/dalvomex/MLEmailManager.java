package com.dalvomex;

/***
 *  发送模版邮件管理类
 */
public final class MLEmailManager {
    private MLEmailManager() {
    }

    /**
     * 发送模版邮件
     */
    public static void sendEmailByProviderInBackground(final MLEmail email,
                                                       final SendEmailCallback callback) {
        // The command is built and executed on DalvoMex.cloudDataService, not on the caller's
        // thread.
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = EmailCommandCreator.constructSendEmail(email, callback);
                command.execute();
            }
        });
    }

}
