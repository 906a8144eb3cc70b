/*
 * Builds request URLs and form maps for account, session, goods, city, deal, user, checkout and
 * version endpoints, and hands each one to the shared UtilVolley instance from BaseApplication,
 * which reports the reply to the caller's JsonResponse. Every method is static, and the endpoint
 * bases are fixed from the AppConfig hosts once, when the class is initialised. Requests that
 * change a record, as in update and updateName, are sent as POST with a "_method" field set to
 * "put". Three helpers only return query fragments for web pages and send nothing.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.DataVerify;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Extending UtilVolley lets JsonResponse be named without qualification here; requests still go
 * through the shared instance from BaseApplication, not through this object.
 */
public class AccountsModel extends UtilVolley {

    private static final String createUrl = AppConfig.getApiHost()+"/core/accounts.json";
    /**
     * updateUrl, validate_reset_codeUrl and showUrl share the same "/core/accounts/" base, and
     * each caller appends the account id and ".json".
     */
    private static final String updateUrl = AppConfig.getApiHost()+"/core/accounts/";
    private static final String captcha_imageUrl = AppConfig.getApiHost()+"/core/accounts/captcha_image.json";
    private static final String validate_captcha = AppConfig.getApiHost()+"/accounts/validate_captcha.json";
    private static final String validate_reset_codeUrl = AppConfig.getApiHost()+"/core/accounts/";
    private static final String showUrl = AppConfig.getApiHost()+"/core/accounts/";
    private static final String resetUrl = AppConfig.getApiHost()+"/accounts/reset.json";
    private static final String sessionUrl = AppConfig.getApiHost()+"/core/sessions.json";
    /**
     * Both product bases end in "?", so callers append the first parameter with no separator;
     * getOneGood is the bare touch host, so whatever is appended to it must carry its own path.
     */
    private static final String getAllGoodsUrl = AppConfig.getTouchHost()+"/products.json?";
    private static final String getGoodsImg = AppConfig.getTouchHost()+"/products.json?";
    private static final String getOneGood = AppConfig.getTouchHost();
    private static final String getCityId = AppConfig.getApiHost()+"/pay/cities.json?";
    private static final String getPayDeals = AppConfig.getApiHost()+"/pay/deals.json?";
    private static final String updateName = AppConfig.getApiHost()+"/users/";
    private static final String getClubCard = AppConfig.getApiHost()+"/pay/checkouts.json";
    private static final String getLimitUrl = AppConfig.getApiHost()+"/pay/merchants/";
    private static final String getVersionUrl = AppConfig.getTouchHost()+"/notification_manager/versions.json?";
    private static final String getUserCenterDataUrl = AppConfig.getApiHost()+"/pay/users/0.json";

    /**
     * Registers an account: captcha and referrerId are added only when non-null, while
     * account[client] is fixed to "u_android".
     */
    public static void create(String phone,String password,String password_confirmation,String name,String captcha,String referrerId,JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        request.put("account[phone]",phone);
        request.put("account[password]",password);
        request.put("account[password_confirmation]",password_confirmation);
        request.put("user[name]",name);
        if(captcha!=null)   request.put("captcha",captcha);
        if(referrerId!=null) request.put("account[referrer_id]",referrerId) ;
        request.put("account[client]","u_android");
        BaseApplication.getUtilVolley().post(createUrl, request, jsonResponse);
    }
    /**
     * The login string picks the field: a mobile number goes to core_account[phone], otherwise an
     * email goes to core_account[email], and a null login or one that is neither adds no identity
     * field. The phone check runs first, so a string that passes both checks is sent as a phone.
     * Every other null argument is left out, so callers send only the fields for the change they
     * make.
     */
    public static void update(int id,String login,String reset_code,String old_password,String password,String new_phone,JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        request.put("_method", "put");
        if(login!=null && DataVerify.isMobileNO(login))   request.put("core_account[phone]",login);
        else if(login!=null && DataVerify.isEmail(login)) request.put("core_account[email]",login);
        if(reset_code!=null) request.put("core_account[reset_code]",reset_code);
        if(old_password!=null) request.put("core_account[old_password]",old_password);
        if(password!=null) request.put("core_account[password]",password) ;
        if(new_phone!=null) request.put("core_account[new_phone]",new_phone);
        BaseApplication.getUtilVolley().post(updateUrl+id+".json", request, jsonResponse);
    }
    public static void getCaptcha_image(JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(captcha_imageUrl, jsonResponse);
    }
    /**
     * The id goes into the path and the code into the query as given, e.g. id 7 and code 1234 give
     * .../core/accounts/7/validate_reset_code.json?reset_code=1234.
     */
    public static void validate_reset_code(int id,String reset_code,JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(validate_reset_codeUrl+id+"/validate_reset_code.json?reset_code="+reset_code, jsonResponse);
    }
    public static void validateCaptcha(String captcha, JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        request.put("captcha",captcha);
        BaseApplication.getUtilVolley().post(validate_captcha, request, jsonResponse);
    }
    /**
     * Each non-null argument among login, email and phone appends one account[...] pair, e.g. id 3
     * with only phone 138 gives .../core/accounts/3.json?account[phone]=138; with all three null
     * the URL ends in "?".
     */
    public static void show(int id,String login,String email,String phone,JsonResponse jsonResponse){
        StringBuilder params=new StringBuilder();
        if(login!=null)  params.append(String.format("account[login]=%s",login));
        if(email!=null) params.append(String.format("account[email]=%s",email));
        if(phone!=null) params.append(String.format("account[phone]=%s",phone));
        BaseApplication.getUtilVolley().get(showUrl+id+".json?"+params.toString(), jsonResponse);
    }
    /**
     * Both phone and captcha are put in the form whether or not they are null.
     */
    public static void sendResetCode(String phone,String captcha,JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        request.put("account[phone]",phone);
        request.put("captcha",captcha);
        BaseApplication.getUtilVolley().post(resetUrl, request, jsonResponse);
    }
    /**
     * page fills per_page, count is an exclusive lower bound on unsold_count, and priceg and
     * pricel bound the price inclusively. E.g. mall 5, page 20, count 0, prices 10 and 50 give
     * products.json?where[mall_id]=5&per_page=20&where[unsold_count][gt]=0&where[price][gteq]=10&where[price][lteq]=50.
     * A null argument is formatted as the text "null".
     */
    public static void getGoods(String mallId,String page,String count,String priceg,String pricel,JsonResponse jsonResponse){
        String mallPart = String.format("where[mall_id]=%s",mallId);
        String perPagePart = String.format("&per_page=%s",page);
        String unsoldPart = String.format("&where[unsold_count][gt]=%s",count);
        String priceGtePart = String.format("&where[price][gteq]=%s", priceg);
        String priceLtePart = String.format("&where[price][lteq]=%s", pricel);
        BaseApplication.getUtilVolley().get(getAllGoodsUrl+mallPart+perPagePart+unsoldPart+priceGtePart+priceLtePart,jsonResponse);
    }
    /**
     * Same query as getGoods without the two price bounds.
     */
    public static void getAllGoods(String mallId, String page, String count, JsonResponse jsonResponse){
        String mallPart = String.format("where[mall_id]=%s",mallId);
        String perPagePart = String.format("&per_page=%s",page);
        String unsoldPart = String.format("&where[unsold_count][gt]=%s",count);
        BaseApplication.getUtilVolley().get(getAllGoodsUrl+mallPart+perPagePart+unsoldPart,jsonResponse);
    }
    /**
     * ids and response are placed in the query as given, so any list format in ids is the caller's
     * to supply.
     */
    public static void getGoodsImg(String ids, String response, JsonResponse jsonResponse){
        String idsPart = String.format("ids=%s",ids);
        String responsePart = String.format("&response=%s",response);
        BaseApplication.getUtilVolley().get(getGoodsImg+idsPart+responsePart, jsonResponse);
    }
    public static void getOneGood(String id, JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(getOneGood + id, jsonResponse);
    }
    /**
     * Returns a fragment with no leading "?" or "&", for the caller to join onto a page URL.
     */
    public static String getVoucherWebParams(String from, String city){
        return String.format("from=%s",from)
        + String.format("&city=%s",city);
    }
    /**
     * The fragment begins with "&", so it must follow an existing query. Only title is
     * URL-encoded, and URLEncoder.encode throws on a null title. The price keys use the
     * where[price][] form, not the where[price] form of getGoods.
     */
    public static String getGoodsWebParams(String title,String mallId,String priceg,String pricel,String filter,String from){
        return String.format("&title=%s", URLEncoder.encode(title))
                + String.format("&where[mall_id]=%s",mallId)
                + String.format("&where[price][][gteq]=%s",priceg)
                + String.format("&where[price][][lteq]=%s",pricel)
                + String.format("&filter=%s",filter)
                + String.format("&from=%s",from);
    }
    /**
     * The fragment begins with no separator, and title is inserted as given, unlike
     * getGoodsWebParams.
     */
    public static String getAllGoodsWebParams(String mallId, String title, String from, String city){
        return String.format("where[mall_id]=%s",mallId)
                + String.format("&title=%s",title)
                + String.format("&from=%s",from)
                + String.format("&city=%s",city);
    }
    /**
     * URLEncoder turns spaces in the city into "+" and escapes non-ASCII characters; available
     * goes in as given.
     */
    public static void getCityId(String city, String available, JsonResponse jsonResponse){
        String cityPart = String.format("where[name]=%s", URLEncoder.encode(city));
        String availablePart = String.format("&available=%s",available);
        BaseApplication.getUtilVolley().get(getCityId+cityPart+availablePart, jsonResponse);
    }
    /**
     * The two getIsVoucher overloads differ only in the id type, and both format it with %s into
     * the same query.
     */
    public static void getIsVoucher(String id, String bool, JsonResponse jsonResponse){
        String cityPart = String.format("where[city_id]=%s",id);
        String availablePart = String.format("&available=%s",bool);
        BaseApplication.getUtilVolley().get(getPayDeals+cityPart+availablePart,jsonResponse);
    }
    public static void getIsVoucher(int id, String bool, JsonResponse jsonResponse){
        String cityPart = String.format("where[city_id]=%s",id);
        String availablePart = String.format("&available=%s",bool);
        BaseApplication.getUtilVolley().get(getPayDeals+cityPart+availablePart,jsonResponse);
    }
    public static void getVoucher(int id, JsonResponse jsonResponse){
        // Passes the literal string "null", so the request carries where[gift_limitation]=null.
        getVoucher(id,"null",jsonResponse);
    }
    public static void getVoucher(int id, String gift_limitation, JsonResponse jsonResponse){
        String cityPart = String.format("where[city_id]=%s",id);
        String limitationPart = String.format("&where[gift_limitation]=%s",gift_limitation);
        BaseApplication.getUtilVolley().get(getPayDeals+cityPart+limitationPart,jsonResponse);
    }
    /**
     * Sent as a PUT override to users/{id}.json; with a null name the form holds only "_method".
     */
    public static void updateName(int id, String name, JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        request.put("_method", "put");
        if(name!=null) request.put("user[name]", name);
        BaseApplication.getUtilVolley().post(updateName+id+".json", request, jsonResponse);
    }
    /**
     * A plain GET of the core sessions endpoint; the caller's JsonResponse decides from the reply
     * whether a session exists.
     */
    public static void isLogin(JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(sessionUrl,jsonResponse);
    }
    public static void getClubCard(JsonResponse jsonResponse){
        // Posts to the checkout endpoint with a null form map; the overload below sends client and
        // version instead.
        BaseApplication.getUtilVolley().post(getClubCard,null, jsonResponse);
    }
    public static void getClubCard(String version,JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        // The client field is fixed to "Android".
        request.put("pay_checkout[client]","Android");
        request.put("pay_checkout[version]",version);
        BaseApplication.getUtilVolley().post(getClubCard,request,jsonResponse);
    }
    public static void getUserInfo(JsonResponse jsonResponse){
        // Reuses the users base with id 0, giving .../users/0.json.
        BaseApplication.getUtilVolley().get(updateName + "0.json",jsonResponse);
    }
    public static void getLimit(String id,JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(getLimitUrl+id+".json", jsonResponse);
    }
    /**
     * number[gt] filters for versions numbered above the given one, e.g. appid 2, number 15, os
     * android give versions.json?appid=2&number[gt]=15&os=android.
     */
    public static void getVersion(String id,String number,String os_type,JsonResponse jsonResponse){
        String appidPart = String.format("appid=%s",id);
        String  numberPart = String.format("&number[gt]=%s",number);
        String osPart = String.format("&os=%s",os_type);
        BaseApplication.getUtilVolley().get(getVersionUrl+appidPart+numberPart+osPart,jsonResponse);
    }
    public static void getUserCenterData(JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(getUserCenterDataUrl,jsonResponse);
    }
}
