// Stand-in of the host platform's transactions (kd.bos), not the platform itself.
package kd.bos.db.tx;

/**
 * 加入当前事务
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
