// Stand-in of the host platform's metadata interface (kd.bos), not the platform itself.
package kd.bos.dataentity.metadata;

/**
 * 有名称的元数据
 */
public interface IMetadata {

    String getName();
}
