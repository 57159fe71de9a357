import com.bririren.epbcrm.youzan.YouzanApi;

/**
 * Looks up a coupon, clears it off and fetches the first page of customers through YouzanApi, with
 * the credentials that the EPB AP stand-in in stubs/ accepts, and prints each returned map.
 * Arguments: the EPB AP URL (http://host:port/EPB_AP/EPB_AP?wsdl) and a coupon number.
 */
public class YouzanExample {

    public static void main(String[] args) {
        String epbApUrl = args[0];
        String couponNo = args[1];
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        System.out.println("queryCoupon: " + YouzanApi.queryCoupon(
            epbApUrl, YouzanApi.EMPTY, "demo-client", "demo-secret", "10001", "POS01", couponNo, "demo"));
        System.out.println("clearOffCoupon: " + YouzanApi.clearOffCoupon(
            epbApUrl, YouzanApi.EMPTY, "demo-client", "demo-secret", "10001", "POS01", "DOC0001", couponNo, "demo"));
        System.out.println("getCustomer: " + YouzanApi.getCustomer(
            epbApUrl, YouzanApi.EMPTY, "demo-client", "demo-secret", "10001", "1", "10", "0", now));
    }
}
