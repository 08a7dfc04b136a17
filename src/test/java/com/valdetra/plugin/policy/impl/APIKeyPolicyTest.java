/*
 * Runs the api_key policy, looked up by name in PolicyUtils and built reflectively with the Spring
 * context, against mock servlet requests. A MockWebServer acts as the API-key info service. Each
 * test registers random keys whose stored JSON decides what the server answers, then checks the
 * verdict: continue with 200, or stop with 401 or 403 and a matching error. The server's request
 * count and direct Redis reads and writes show that a looked-up key is cached and that a cached
 * key skips the server.
 */
package com.valdetra.plugin.policy.impl;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;
import com.valdetra.mavara.utils.exceptions.CoreException;
import com.valdetra.plugin.policy.abstracts.Policy;
import com.valdetra.plugin.policy.dto.PolicyInfo;
import com.valdetra.plugin.policy.dto.PolicyResponse;
import com.valdetra.plugin.policy.utils.PolicyUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.servlet.HandlerMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class APIKeyPolicyTest {

    /**
     * Maps each test key to what the info server sends: no entry drops the connection, an empty
     * string gives 404, and anything else is the JSON body. It is concurrent because the server's
     * dispatcher thread reads it.
     */
    private static final Map<String, String> infos = new ConcurrentHashMap<>();
    /**
     * Static so the static property-source method can start it before the Spring context reads the
     * URL.
     */
    private static final MockWebServer infoService = new MockWebServer();

    @Autowired
    private GenericApplicationContext context;
    @Autowired
    private StringRedisTemplate redis;

    @DynamicPropertySource
    static void infoServiceUrl(DynamicPropertyRegistry registry) throws IOException {
        infoService.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // For the path "/apikeys/test-1", the lookup key is "test-1".
                String info = infos.get(request.getPath().substring("/apikeys/".length()));
                return info == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : info.isEmpty() ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(info);
            }
        });
        infoService.start();
        // Points the policy's info URL at the mock server; the dispatcher assumes every request
        // arrives under this prefix followed by the key.
        registry.add("itg.restInterface.apiKeyInfoUrl", () -> infoService.url("/apikeys/").toString());
    }

    private static String newKey(String info) {
        // Random on each call, so keys never collide across tests or with Redis entries left by
        // earlier runs.
        String key = "test-" + UUID.randomUUID();
        infos.put(key, info);
        return key;
    }

    private PolicyResponse run(MockHttpServletRequest request, String api) throws Exception {
        // Supplies the {name} path variable as Spring MVC would; the tests below expect the key's
        // API list to be checked against this value.
        request.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Map.of("name", api));
        // A new policy on each call, so only Redis and the mock server carry state from one call
        // to the next.
        Policy policy = (Policy) PolicyUtils.policyNames.get("api_key")
                .getConstructor(GenericApplicationContext.class, PolicyInfo.class)
                .newInstance(context, new PolicyInfo());
        return policy.run(request, "track");
    }

    private PolicyResponse runWithParameter(String name, String key, String api) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter(name, key);
        return run(request, api);
    }

    @Test
    void requestWithoutKeyIsUnauthenticated() throws Exception {
        // Neither a key parameter nor a key header is set.
        PolicyResponse response = run(new MockHttpServletRequest(), "orders");
        assertFalse(response.isShouldContinue());
        assertEquals(HttpStatus.UNAUTHORIZED, response.getHttpStatus());
        assertEquals(401, response.getError().getErrorCode());
        assertEquals("UnAuthenticated Request", response.getError().getMessage());
    }

    @Test
    void allowedKeySucceedsAndIsCached() throws Exception {
        String key = newKey("{\"valid\":true,\"userId\":7,\"apis\":[\"orders\"]}");
        PolicyResponse response = runWithParameter("apiKey", key, "orders");
        assertTrue(response.isShouldContinue());
        assertEquals(HttpStatus.OK, response.getHttpStatus());
        // Baseline count: the later lookups must not raise it, which shows they are answered from
        // Redis.
        int requests = infoService.getRequestCount();

        MockHttpServletRequest byHeader = new MockHttpServletRequest();
        // A header named apikey must work as well as the apiKey parameter used above.
        byHeader.addHeader("apikey", key);
        assertTrue(run(byHeader, "orders").isShouldContinue());
        assertEquals(requests, infoService.getRequestCount());
        assertTrue(redis.opsForValue().get("cache:auth:apikey:" + key).contains("\"userId\":7"));

        String redisOnly = "test-" + UUID.randomUUID();
        // Cached only in Redis, with a one-minute expiry; the info server has no entry for this
        // key, so reaching the server would drop the connection and fail the test.
        redis.opsForValue().set("cache:auth:apikey:" + redisOnly, "{\"valid\":true,\"apis\":[\"orders\"]}", Duration.ofMinutes(1));
        assertTrue(runWithParameter("apikey", redisOnly, "orders").isShouldContinue());
        assertEquals(requests, infoService.getRequestCount());
    }

    @Test
    void invalidKeyOrOtherApiIsUnauthorized() throws Exception {
        String invalid = newKey("{\"valid\":false,\"userId\":7,\"apis\":[\"orders\"]}");
        String allowed = newKey("{\"valid\":true,\"userId\":7,\"apis\":[\"orders\"]}");
        String unknown = newKey("");
        // Three refusals: a key marked invalid, a valid key used for an API not in its list, and a
        // key the server answers with 404.
        for (PolicyResponse response : new PolicyResponse[]{runWithParameter("apikey", invalid, "orders"),
                runWithParameter("apikey", allowed, "payments"), runWithParameter("apikey", unknown, "orders")}) {
            assertFalse(response.isShouldContinue());
            assertEquals(HttpStatus.FORBIDDEN, response.getHttpStatus());
            assertEquals(403, response.getError().getErrorCode());
            assertEquals("UnAuthorized Request", response.getError().getMessage());
        }
    }

    @Test
    void unreachableInfoServiceThrows() {
        CoreException e = assertThrows(CoreException.class,
                () -> runWithParameter("apikey", "test-" + UUID.randomUUID(), "orders"));
        assertEquals(100L, e.getCode());
    }
}
