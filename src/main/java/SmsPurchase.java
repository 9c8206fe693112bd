/*
 * Gates two paid stages behind a text message. requestPurchase first checks the stage it
 * remembers, then probes the "smsdb" record store. If neither matches, it shows a stage prompt and
 * calls sendSms. On success it remembers the stage and creates the store. Persistent state is only
 * whether that store exists, since no record is ever written.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchase {

    private static MessageConnection messageConnection = null;

    /**
     * Returns 1 on success, or 0 if opening, building or sending fails in any way. The connection
     * is kept in a static field so the finally block can reach it.
     */
    public static int sendSms(String content, String port) {
        // Open a connection.
        try {
            messageConnection = (MessageConnection) Connector.open("sms://" + port);
        } catch (IOException e) {
            return 0;
        } catch (SecurityException ex2) {
            return 0;
        } catch (NullPointerException ex3) {
            return 0;
        }

        try {

            TextMessage tmessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            tmessage.setPayloadText(content);
            tmessage.setAddress("sms://" + port);
            messageConnection.send(tmessage);
            messageConnection.close();
        } catch (IOException e) {
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // This runs even after the close inside the try. The empty catches swallow any
                // error from closing twice, so a failed send still releases the connection.
                messageConnection.close();
            } catch (java.io.IOException e) {
            } catch (Exception e) {
            }
        }
        return 1;
    }
    /**
     * The stage last known to be paid in this run; 0 means none.
     */
    public static int purchaseStage = 0;

    public static int requestPurchase(GameCanvas gm, int stage) {
        if (purchaseStage == stage) {
            return 1;
        }
        // probeRecordStore yields only 1 or 0, so this check can match stage 1 only.
        purchaseStage = probeRecordStore(false);
        if (purchaseStage == stage) {
            return 1;
        }
        if (stage == 1) {
            gm.showBottomMessage(0, "\u6b32\u77e5\u5c55\u662d\u5728\u7acb\u6625\u9662\u5982\u4f55\u4e0e\u8001\u9e28\u5468\u65cb\uff0c\u662f\u600e\u6837\u6253\u63a2\u5230\u674e\u5458\u5916\u4e4b\u5973\u7684\u4e0b\u843d\uff1f\u8bf7\u53d1\u9001\u4ed8\u8d39\u77ed\u4fe11.5\u5143\u4fbf\u53ef\u7ee7\u7eed\u6e38\u620f\u3002");
        } else if (stage == 2) {
            gm.showBottomMessage(0, "\u6b32\u77e5\u540e\u4e8b\u5982\u4f55\uff0c\u8bf7\u53d1\u9001\u77ed\u4fe1\u4ed8\u8d391.5\u5143\u4fbf\u53ef\u7ee7\u7eed\u6e38\u620f\uff0c\u6b64\u540e\u53ef\u6e38\u620f\u81f3\u901a\u5173\u3002");
        }
        // On failure the game is saved before the message is shown. purchaseStage is left
        // unchanged, so a later call prompts and sends again.
        if (sendSms("1B032", "51153") == 0) {
            gm.saveGame();
            gm.showBottomMessage(0, "\u77ed\u4fe1\u8ba2\u8d2d\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u60a8\u7684\u624b\u673a\u7684\u77ed\u4fe1\u53d1\u9001\u529f\u80fd\u662f\u5426\u6b63\u5e38\u3002\u63d0\u793a\uff1a\u5f53\u524d\u6e38\u620f\u8fdb\u5ea6\u5df2\u81ea\u52a8\u4fdd\u5b58\uff0c\u5982\u9700\u91cd\u65b0\u8ba2\u8d2d\u53ef\u8f7d\u5165\u8fdb\u5ea6\u3002");
            return 0;
        }
        purchaseStage = stage;
        probeRecordStore(true);
        return 1;
    }

    /**
     * Opening with create set to false throws when the store is absent, which gives 0. Opening
     * with true creates the store.
     */
    public static int probeRecordStore(boolean writeToFile) {
        try {
            RecordStore rs = RecordStore.openRecordStore("smsdb", writeToFile);
            rs.closeRecordStore();
            rs = null;
            return 1;
        } catch (Exception e) {
        }
        return 0;
    }
}
