/*
 * Callback contract for payment results. Implementers must supply BePayNotReward, PaySucceed,
 * PayFail(String) and BePayAndReward. Every default method forwards to one of these and drops its
 * extra argument.
 */
package com.zallavel.lib_commons;

public interface SfIsPayOrderListener {

    /**
     * 支付定单处理结果,不发游戏币
     */
    void BePayNotReward(String pOrderId, String pKey, String pCpData, String pGoodsId, String pGoodsName, String pExt);

    /**
     * @param money     充值元数
     * @param orderId   订单ID
     * @param cpData    游戏方任意数据
     * @param goodsId   商品id
     * @param goodsName 商品名称
     */
    void PaySucceed(String orderId, String cpData, float money, String currency, String goodsId, String goodsName);

    /**
     * Discards extension; override this method to receive it.
     */
    default void PaySucceedWithGoods(String orderId, String cpData, float money, String currency, String goodsId, String goodsName,String extension) {
        PaySucceed(orderId,cpData,money,currency,goodsId ,goodsName);
    }

    void PayFail(String msg);

    /**
     * Drops statuscode, so an implementer that needs the code must override this overload.
     */
    default void PayFail(int statuscode, String msg) {
        PayFail(msg);
    }

    void BePayAndReward(String pOrderId, String pKey, float money, String currency, String pCpData, String pGoodsId);
    /**
     * Like the other WithGoods variants, this takes extension last and ignores it by default.
     */
    default void BePayAndRewardWithGoods(String pOrderId, String pKey, float money, String currency, String pCpData, String pGoodsId, String extension) {
        BePayAndReward(pOrderId,pKey,money,currency,pCpData ,pGoodsId);
    }
    default void BePayNotRewardWithGoods(String pOrderId, String pKey, String pCpData, String pGoodsId, String pGoodsName, String pExt, String extension) {
        BePayNotReward(pOrderId,pKey,pCpData ,pGoodsId,pGoodsName,pExt);
    }
}
