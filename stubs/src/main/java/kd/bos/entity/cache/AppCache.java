// Stand-in of the host platform's application cache (kd.bos), not the platform itself: one map per
// region, kept by the host's in-memory store.
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.host.Store;

/**
 * 按区域取应用缓存
 */
public class AppCache {

    public static IAppCache get(String region) {
        Map<String, Object> values = Store.cache(region);
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
