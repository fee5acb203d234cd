/*
 * Builds the command that sends a templated email through the server. The required fields are
 * checked, the email's saving form is posted to mails/sendByProvider, and TaskSingleSuccess
 * reports to the callback.
 */
package com.dalvomex;

import com.dalvomex.utils.Validator;

import org.json.JSONObject;

class EmailCommandCreator {

    /**
     * Send email asynchronously from cloud. POST the email parameters as json.
     * @param email The email to send.
     * @param callback The SendEmailCallback.
     */
    static Command constructSendEmail(MLEmail email, SendEmailCallback callback) {
        // Needs a template name, a sender and at least one recipient. email itself is dereferenced
        // without a check.
        Validator.assertNotNull(email.getTemplateName(), "Email TemplateName");
        Validator.assertNotNull(email.getFrom(), "Email From");
        // An empty recipient list throws NullPointerException with this message.
        if (email.getTos().isEmpty()) {
            throw new NullPointerException("Email To can not be empty.");
        }
        
        String url = String.format("%s/mails/sendByProvider", DalvoMex.restApiUrl);
        int method = MLRequest.POST;
        // The body is whatever toObjectForSaving produces; no fields are added here.
        JSONObject requestBody = email.toObjectForSaving();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders())
                .create();
        return Command.createCommand(request, new TaskSingleSuccess(callback));
    }
}
