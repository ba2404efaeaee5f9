// Stand-in for the XiaoDu device SDK's amount value in charge answers.
package com.baidu.duer.bot.directive.payload;

public class AmountInfo {
    public String amount;
    public String unit;

    public AmountInfo() {
    }

    public AmountInfo(String amount, String unit) {
        this.amount = amount;
        this.unit = unit;
    }
}
