// Stand-in of the host platform's operation message (kd.bos), not the platform itself.
package kd.bos.entity.operate.result;

/**
 * 操作提示信息
 */
public interface IOperateInfo {

    String getMessage();
}
