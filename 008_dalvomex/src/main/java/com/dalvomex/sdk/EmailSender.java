package com.dalvomex.sdk;

import com.dalvomex.MLEmail;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SendEmailCallback;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

public class EmailSender {

    /**
     * Send email asynchronously from cloud. POST the email parameters as json.
     * @param email The email to send.
     * @param callback The SendEmailCallback.
     */
    public static HttpRequest sendEmail(MLEmail email, SendEmailCallback callback) {
        // Needs a template name, a sender and at least one recipient. email itself is dereferenced
        // without a check.
        Validator.assertNotNull(email.getTemplateName(), "Email TemplateName");
        Validator.assertNotNull(email.getFrom(), "Email From");
        // An empty recipient list throws NullPointerException with this message.
        if (email.getTos().isEmpty()) {
            throw new NullPointerException("Email To can not be empty.");
        }
        
        String url = String.format("%s/mails/sendByProvider", DalvoMex.restApiUrl);
        int method = 1;
        JSONObject requestBody = email.toJson();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return HttpRequest.create(request, new SuccessCheckTask(callback));
    }
}
