package com.zallavel.lib_commons;

/**
 * The defaults forward to the abstract methods and drop extension and statuscode unless
 * overridden.
 */
public interface SfPayCallListener {

    /**
     * @param money     充值元
     * @param orderId   订单ID
     * @param cpData    游戏方数据
     * @param goodsId   商品id
     * @param goodsName 商品名称
     */
    void onSucceed(String orderId, String cpData, float money, String currency, String goodsId, String goodsName);
    default void onSucceedWithGoods(String orderId, String cpData, float money,String currency,  String goodsId, String goodsName,String extension) {
        onSucceed(orderId,cpData,money,currency,goodsId ,goodsName);
    }


    void onFailed(String msg);

    default void onFailed(int statuscode, String msg) {
        onFailed(msg);
    }
}
