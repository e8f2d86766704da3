// Stand-in of the host platform's application cache (kd.bos), not the platform itself.
package kd.bos.entity.cache;

/**
 * 应用缓存
 */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
