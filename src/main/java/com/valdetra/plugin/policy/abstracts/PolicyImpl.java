/*
 * Base class for policies that holds the Spring context and the policy's settings, passed in once
 * through the constructor. Subclasses read beans and properties through the protected getters. The
 * default run, getName and getShouldContinue return null, null and false, so a subclass that does
 * not override them reports no result and no name.
 */
package com.valdetra.plugin.policy.abstracts;

import com.valdetra.mavara.utils.exceptions.CoreException;
import com.valdetra.plugin.policy.dto.PolicyInfo;
import com.valdetra.plugin.policy.dto.PolicyResponse;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.support.GenericApplicationContext;

public abstract class PolicyImpl implements Policy {

    private GenericApplicationContext context;
    private PolicyInfo policyInfo;

    protected GenericApplicationContext getContext() {
        return context;
    }

    /**
     * Spring's Environment returns null when the property is not defined, so callers must handle a
     * missing setting.
     */
    protected String getProperty(String name) {
        return context.getEnvironment().getProperty(name);
    }

    protected PolicyInfo getPolicyInfo() {
        return policyInfo;
    }

    public PolicyImpl(GenericApplicationContext context, PolicyInfo policyInfo) {
        this.context = context;
        this.policyInfo = policyInfo;
    }

    @Override
    public PolicyResponse run(HttpServletRequest request, String trackCode) throws CoreException {
        return null;
    }

    @Override
    public boolean getShouldContinue() {
        return false;
    }

    @Override
    public String getName() {
        return null;
    }
}
