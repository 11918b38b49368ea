/*
 * Drives two request styles in turn against the configured platform: a UnionAPI call built field
 * by field, whose reply is read back through the same object, and then a fluent ServiceExecutor
 * call, whose reply is handled by callbacks. The UnionAPI part ends main early on a nonzero send
 * result.
 */
import com.dalrevex.service.ServiceExecutor;
import com.dalrevex.service.ServiceResponse;
import com.dalrevex.utils.UnionAPI;

/**
 * Sends one request through UnionAPI and one through ServiceExecutor, and prints the replies.
 * Run it as the README shows, with the stand-in platform server started first.
 */
public class ShortExample {

    public static void main(String[] args) {
        UnionAPI api = new UnionAPI();
        // start comes before any setter, and the fields set next go out on send; the three empty
        // strings are passed as they are.
        api.start("E140", "", "", "");
        api.setString("accNo", "6222020200112233445");
        api.setInteger("count", 3);
        api.setByte("pinBlock", new byte[]{1, 2, 3, 4}, 4);
        // Any nonzero result ends main right after the remark is printed, so the getters and end
        // run only after a 0.
        int ret = api.send();
        System.out.println("UnionAPI send: " + ret + " (" + api.getResponseRemark() + ")");
        if (ret != 0) {
            return;
        }
        System.out.println("  accNo    = " + api.getString("accNo"));
        System.out.println("  count    = " + api.getInteger("count"));
        System.out.println("  pinBlock = " + api.getByte("pinBlock").length + " bytes");
        api.end();

        ServiceResponse response = ServiceExecutor.service("E160")
                .addBody("data", "hello platform")
                .execute();
        // Both handlers are registered in one chain; the lambdas receive code and remark, or head
        // and body, whose fields are read with an empty-string default.
        response.failed((code, remark) -> System.out.println("ServiceExecutor failed: " + code + " " + remark))
                .thenAccept((head, body) -> {
                    System.out.println("ServiceExecutor responseCode = " + head.getAsString("responseCode", ""));
                    System.out.println("  serviceCode = " + head.getAsString("serviceCode", ""));
                    System.out.println("  data        = " + body.getAsString("data", ""));
                });
    }
}
