package unnamed;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;

import org.json.JSONArray;

public class PaymentApi {
    /**
     * Sends the order array to the payments path. No result handler is attached to the task.
     */
    public static RequestTask2 createPayment(JSONArray order) {
        String url = String.format("%s/payments", DalvoMex.a);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(order))
                .headers(MLHeaders.a())
                .create();
        return RequestTask2.create(request,null);
    }
}
