/*
 * Allows a request only if it carries an API key whose record is marked valid and lists the API
 * named in the request path. The key is taken from query parameters or headers. Its record is
 * looked up first in a 10-second in-process cache shared by all instances, then in Redis, then
 * fetched over HTTP, and a fetched record is written back to both caches. A missing key yields 401
 * and a rejected key yields 403.
 */
package com.valdetra.plugin.policy.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.valdetra.mavara.utils.exceptions.CoreException;
import com.valdetra.mavara.utils.service.RedisHelper;
import com.valdetra.mavara.utils.service.RestRequestHelper;
import com.valdetra.plugin.policy.abstracts.PolicyImpl;
import com.valdetra.plugin.policy.dto.ErrorResponse;
import com.valdetra.plugin.policy.dto.PolicyInfo;
import com.valdetra.plugin.policy.dto.PolicyResponse;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerMapping;

public class APIKeyPolicy extends PolicyImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(APIKeyPolicy.class);
    private static final String REDIS_KEY_PREFIX = "cache:auth:apikey:";

    /**
     * Static, so every APIKeyPolicy instance shares it; an entry lives at most 10 seconds after it
     * is written.
     */
    private static final Cache<String, ApiKeyCache> localCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .initialCapacity(10000)
            .concurrencyLevel(10)
            .build();

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context passed in.
     */
    private final RedisHelper redisHelper = getContext().getBean(RedisHelper.class);
    private final RestRequestHelper restRequestHelper = getContext().getBean(RestRequestHelper.class);
    private final Gson gson = getContext().getBean(Gson.class);

    private final String apiKeyInfoUrl = getProperty("itg.restInterface.apiKeyInfoUrl");
    /**
     * Long.parseLong throws NumberFormatException when the property is missing or not a number, so
     * construction fails then.
     */
    private final long apiKeyCacheExpiry = Long.parseLong(getProperty("itg.restInterface.apiKeyCacheExpiry"));

    public APIKeyPolicy(GenericApplicationContext context, PolicyInfo policyInfo) {
        super(context, policyInfo);
    }

    @Override
    public PolicyResponse run(HttpServletRequest request, String trackCode) throws CoreException {

        String apiKey = getApiKey(request);

        if (apiKey == null || apiKey.equals("")) {
            return PolicyResponse.createUnsuccessful(ErrorResponse.getUnAuthenticatedResponse(), HttpStatus.UNAUTHORIZED);
        }

        ApiKeyCache apiKeyInfo = getApiKeyInfo(apiKey);
        // Spring MVC stores the matched path variables under this attribute; the "name" variable
        // is the API the key must grant.
        Map<String, String> pathParam = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        String apiName = pathParam.get("name");

        // For example, a valid key whose apis set is {"sms"} calling an API named "email" fails
        // the contains check and gets 403.
        if (apiKeyInfo == null || !apiKeyInfo.isValid() || !apiKeyInfo.getApis().contains(apiName)) {
            return PolicyResponse.createUnsuccessful(ErrorResponse.getUnAuthorizedResponse(), HttpStatus.FORBIDDEN);
        }

        LOGGER.trace("User called Rest, [(consumerId:{})], [(trackCode:{})]", apiKeyInfo.getUserId(), trackCode);
        return PolicyResponse.createSuccessfully();
    }

    /**
     * Checks four places in order, query apikey, query apiKey, header apikey, header apiKey, and
     * returns the first non-empty value, or null or "" if all are empty.
     */
    private String getApiKey(HttpServletRequest request) {
        String apiKey = request.getParameter("apikey");
        if (apiKey == null || apiKey.equals(""))
            apiKey = request.getParameter("apiKey");
        if (apiKey == null || apiKey.equals("")) {
            apiKey = request.getHeader("apikey");
        }
        if (apiKey == null || apiKey.equals("")) {
            apiKey = request.getHeader("apiKey");
        }
        return apiKey;
    }

    @Override
    public String getName() {
        return "api_key";
    }

    /**
     * A Redis hit is returned without filling the local cache, so the next call for that key goes
     * to Redis again. A null result from the remote lookup is not cached in either tier, so
     * unknown keys reach the remote service on every call.
     */
    private ApiKeyCache getApiKeyInfo(String apiKey) throws CoreException {
        ApiKeyCache apiKeyCache = localCache.getIfPresent(apiKey);
        if (apiKeyCache == null) {
            apiKeyCache = (ApiKeyCache) redisHelper.getObject(REDIS_KEY_PREFIX + apiKey, ApiKeyCache.class);
            if (apiKeyCache == null) {
                apiKeyCache = getApiKey(apiKey);
                if (apiKeyCache != null) {
                    localCache.put(apiKey, apiKeyCache);
                    // apiKeyCacheExpiry is passed to RedisHelper as the entry's lifetime.
                    redisHelper.setObject(REDIS_KEY_PREFIX + apiKey, apiKeyCache, apiKeyCacheExpiry);
                }
            }
        }
        return apiKeyCache;
    }

    /**
     * Returns null when the response is not successful, and throws CoreException if the body is
     * missing or reading it fails with an IOException.
     */
    private ApiKeyCache getApiKey(String key) throws CoreException {
        ApiKeyCache apiKeyCache = null;
        try {

            Response response = restRequestHelper.get(apiKeyInfoUrl + key);
            if (response.isSuccessful()) {

                if (response.body() == null)
                    throw new CoreException(100L, "خطا در احراز هویت", "ApiKeyInfo api responds empty body");

                // The body can be read only once, so it is read straight into Gson.
                apiKeyCache = gson.fromJson(response.body().string(), ApiKeyCache.class);
            }

        } catch (IOException e) {
            throw new CoreException(100L, "خطا در احراز هویت", "failed to get api key info from crm", e);
        }
        return apiKeyCache;
    }

    /**
     * Record parsed from the key-info service: whether the key is valid, the user it belongs to,
     * which is only logged, and the API names it may call.
     */
    public class ApiKeyCache {
        private boolean valid;
        private long userId;
        private HashSet<String> apis;

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public HashSet<String> getApis() {
            return apis;
        }

        public void setApis(HashSet<String> apis) {
            this.apis = apis;
        }
    }
}
