/*
 * Posts one analytics JSON object to the analytics base URL with default headers and starts it
 * right away with no response handler, so the caller gets only the returned task.
 */
package unnamed;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;

import org.json.JSONObject;

public class EventPostRequests {

    public static RequestTask2 postJson(JSONObject jsonObject){
        String url = DalvoMex.analyticsBaseUrl;
        MLRequest request = new MLRequest.Builder().url(url).method(1)
                .body(MLRequest.Body.from(jsonObject)).headers(MLHeaders.defaultHeaders()).create();
        return RequestTask2.createAndStart(request, null);
    }

}
