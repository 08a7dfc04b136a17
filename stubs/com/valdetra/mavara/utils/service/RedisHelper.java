// Stand-in for the maker's utility library (com.valdetra.mavara.utils), which can't be had: objects kept as JSON in Redis.
package com.valdetra.mavara.utils.service;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisHelper {

    private final StringRedisTemplate redis;
    private final Gson gson;

    public RedisHelper(StringRedisTemplate redis, Gson gson) {
        this.redis = redis;
        this.gson = gson;
    }

    public Object getObject(String key, Class<?> type) {
        String json = redis.opsForValue().get(key);
        return json == null ? null : gson.fromJson(json, type);
    }

    public void setObject(String key, Object value, long expirySeconds) {
        redis.opsForValue().set(key, gson.toJson(value), expirySeconds, TimeUnit.SECONDS);
    }
}
