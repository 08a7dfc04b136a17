// Stand-in for the gateway that loads this plug-in: runs the configured policy on each /api/{name} request and forwards nowhere.
package com.valdetra.stubs;

import com.valdetra.mavara.utils.exceptions.CoreException;
import com.valdetra.plugin.policy.abstracts.Policy;
import com.valdetra.plugin.policy.dto.PolicyInfo;
import com.valdetra.plugin.policy.dto.PolicyResponse;
import com.valdetra.plugin.policy.utils.PolicyUtils;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GatewayController {

    private final GenericApplicationContext context;
    private final String policyName;

    public GatewayController(GenericApplicationContext context, @Value("${gateway.policy:api_key}") String policyName) {
        this.context = context;
        this.policyName = policyName;
    }

    @RequestMapping("/api/{name}")
    public ResponseEntity<PolicyResponse> call(HttpServletRequest request) throws ReflectiveOperationException, CoreException {
        Policy policy = (Policy) PolicyUtils.policyNames.get(policyName)
                .getConstructor(GenericApplicationContext.class, PolicyInfo.class)
                .newInstance(context, new PolicyInfo());
        PolicyResponse response = policy.run(request, UUID.randomUUID().toString());
        return ResponseEntity.status(response.getHttpStatus()).body(response);
    }
}
