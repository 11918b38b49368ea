/*
 * Builds one service call: callers chain setters to collect head and body fields, then call
 * execute. execute runs preExecute, which fills the standard head fields and chooses a
 * LoadBalance. It then encodes both maps with the MessageResolver, sends the bytes to the server
 * named by assignServer or through the load balancer with its retries, and decodes the reply into
 * a ServiceResponse. Every exception is turned into a ServiceResponse carrying responseCode and
 * responseRemark instead of being thrown. Call setCharset before any addHead or addBody that takes
 * a String, since those encode at the moment they are called.
 */
package com.dalrevex.service;

import com.dalrevex.config.LoadBalanceHolder;
import com.dalrevex.config.Loader;
import com.dalrevex.config.ServiceType;
import com.dalrevex.error.DecodeMessageException;
import com.dalrevex.error.EncodeMessageException;
import com.dalrevex.error.UnionError;
import com.dalrevex.interfaces.UnionServerGroup;
import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.message.MessageResolver;
import com.dalrevex.message.V001Resolver;
import com.dalrevex.server.Server;
import com.dalrevex.server.loadbalance.LoadBalance;
import com.dalrevex.utils.UnionStr;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.dalrevex.logger.LoggerFilterServices.getLogger;
import static com.dalrevex.utils.Checker.checkArgument;
import static com.dalrevex.utils.Checker.checkState;

public class ServiceExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ServiceExecutor.class);

	/**
	 * Encodes String fields added without an explicit charset and decodes text for logging and for
	 * the response; GBK unless setCharset changes it.
	 */
	private Charset charset = Charset.forName("GBK");

    private final String code;
	private String description;
    /**
     * These maps are also handed to the ServiceResponse, and failed writes its error fields
     * straight into head.
     */
    private final Map<String, byte[]> head = new HashMap<>();
    private final Map<String, byte[]> body = new HashMap<>();

    private LoadBalance loadBalance;
	private String serverID;

    
    /**
     * Used only to encode requests and mask log output; replies are decoded by the static
     * MessageResolver.resolver.
     */
    private MessageResolver messageResolver = new V001Resolver();
    
    public ServiceExecutor setMessageResolver(MessageResolver messageResolver){
    	this.messageResolver = messageResolver;
    	return this;
    }
    
    /**
     * Static entry point; the constructor repeats the null check because other code in the package
     * can call it directly.
     */
    public static ServiceExecutor service(String code) {
        checkArgument(code != null, "The parameter `code` must not be null.");
        return new ServiceExecutor(code);
    }

    ServiceExecutor(String code) {
        checkArgument(code != null, "The parameter `code` must not be null.");
        this.code = code;
    }

	public ServiceExecutor assignServer(String serverID) {
		checkArgument(serverID != null, "The parameter `serverID` must not be null.");
		this.serverID = serverID;
        return this;
    }

    public ServiceExecutor setDescription(String description) {
        checkArgument(description != null, "The parameter `description` must not be null.");
        this.description = description;
        return this;
    }

    public ServiceExecutor setLoadBalance(LoadBalance loadBalance) {
        checkArgument(loadBalance != null, "The parameter `loadBalance` must not be null.");
        this.loadBalance = loadBalance;
        return this;
    }

    public ServiceExecutor setCharset(Charset charset) {
        // Not null-checked; a null charset makes later String encoding or decoding with it throw
        // NullPointerException.
        this.charset = charset;
        return this;
    }

   
    /**
     * Stores the number as its decimal text in the platform default charset, not this executor's
     * charset; 42 becomes the bytes of "42".
     */
    public ServiceExecutor addHead(String name, int value) {
    	head.put(name, String.valueOf(value).getBytes());
    	return this;
    }

    public ServiceExecutor addBody(String name, int value) {
    	body.put(name, String.valueOf(value).getBytes());
    	return this;
    }

    /**
     * The array is stored as given, not copied, so later changes to it reach the request; a null
     * value is accepted.
     */
    public ServiceExecutor addHead(String name, byte[] value) {
        checkArgument(name != null, "The parameter `name` must not be null.");
        head.put(name, value);
        return this;
    }

    public ServiceExecutor addBody(String name, byte[] value) {
        checkArgument(name != null, "The parameter `name` must not be null.");
        body.put(name, value);
        return this;
    }

    /**
     * A null value throws NullPointerException from getBytes, since only name is checked.
     */
    public ServiceExecutor addHead(String name, String value) {
        checkArgument(name != null, "The parameter `name` must not be null.");
        head.put(name, value.getBytes(charset));
        return this;
    }

    public ServiceExecutor addBody(String name, String value) {
        checkArgument(name != null, "The parameter `name` must not be null.");
        body.put(name, value.getBytes(charset));
        return this;
    }
    
    /**
     * These entries replace any existing fields with the same name.
     */
    public ServiceExecutor addBodies(Map<String, byte[]> bodies) {
    	checkArgument(bodies != null, "The parameter `bodies` must not be null.");
    	body.putAll(bodies);
    	return this;
    }
    public ServiceExecutor addHeads(Map<String, byte[]> heads) {
    	checkArgument(heads != null, "The parameter `heads` must not be null.");
    	head.putAll(heads);
    	return this;
    }
    

     public ServiceExecutor addHead(String name, String value, Charset charset) {
        checkArgument(name != null, "The parameter `name` must not be null.");
        checkArgument(value != null, "The parameter `value` must not be null.");
        checkArgument(charset != null, "The parameter `charset` must not be null.");
        head.put(name, value.getBytes(charset));
        return this;
    }

      public ServiceExecutor addBody(String name, String value, Charset charset) {
        checkArgument(name != null, "The parameter `name` must not be null.");
        checkArgument(value != null, "The parameter `value` must not be null.");
        checkArgument(charset != null, "The parameter `charset` must not be null.");
        body.put(name, value.getBytes(charset));
        return this;
    }

    /**
     * Runs on every execute. serviceCode, transTime and transFlag always overwrite what the caller
     * set. userInfo, sysID and appID keep a caller's value only when it is non-empty; an unset or
     * empty userInfo becomes a random UUID string.
     */
    LoadBalance preExecute() {
        head.put("serviceCode", code.getBytes());
        head.put("userInfo", head.get("userInfo") != null && head.get("userInfo").length > 0 ? head.get("userInfo") : UUID.randomUUID().toString().getBytes());
        head.put("transTime", UnionStr.getCurrentTimeBuf().getBytes());
        head.put("transFlag", new byte[]{49});
        LoadBalance loadBalance;
        // The default sysID and appID come from a server picked from the explicit load balancer.
        // That pick advances the picker. The server is looked up by id, since a picker may hand
        // out a wrapper (MostIdlePicker), and must be a ServiceServer. Sending picks again.
        if (this.loadBalance != null) {
            loadBalance = this.loadBalance;
            // Throws ClassCastException if the chosen server is not a ServiceServer, and
            // NullPointerException if the picked id is missing from the balancer's list.
            ServiceServer server = (ServiceServer) this.loadBalance.chooseServer(this.loadBalance.chooseServer().getId());
            head.put("sysID", head.get("sysID") != null && head.get("sysID").length > 0 ? head.get("sysID") : server.getSysID().getBytes());
            head.put("appID", head.get("appID") != null && head.get("appID").length > 0 ? head.get("appID") : server.getAppID().getBytes());
            // clientIPAddr is always overwritten: from UnionStr.getClientIpAddr here and from
            // UnionStr.hostIp in the other branch.
            head.put("clientIPAddr", UnionStr.getClientIpAddr().getBytes());
        } else {
            // With no explicit balancer, the defaults come from the configured master group for
            // the code's service type, and the balancer comes from LoadBalanceHolder by code; a
            // missing group fails the check below.
            String serviceType = ServiceType.getServiceType(code);
            checkArgument(
                    Loader.getInstance().getMasterServers().get(serviceType) != null,
                    " API :: There is no %s servers in API config for service code %s", serviceType, code
            );
            UnionServerGroup group = Loader.getInstance().getMasterServers().get(serviceType);
            byte[] sysID = head.get("sysID");
            head.put("sysID", sysID != null && sysID.length > 0 ? sysID : group.getSysID().getBytes());
            byte[] appID = head.get("appID");
            head.put("appID", appID != null && appID.length > 0 ? appID : group.getAppID().getBytes());
            head.put("clientIPAddr", UnionStr.hostIp.getBytes());
            loadBalance = LoadBalanceHolder.getInstance().chooseLoadBalanceByServiceCode(code);
        }
        
        return loadBalance;
    }

    /**
     * Reuses this call's head map, so the response carries every request head field plus
     * responseCode, the numeric code of unionError, and responseRemark, shaped as "<error message>
     * --> <cause message>". The body is empty.
     */
    ServiceResponse failed(UnionError unionError, Throwable throwable) {
        logger.error("Execute service "+code+" failed.", throwable);
        head.put("responseCode", String.valueOf(unionError.getCode()).getBytes());
        head.put("responseRemark", (unionError.getMessage() + " --> " + throwable.getMessage()).getBytes());
        return new ServiceResponse(charset, head, null);
    }

    public ServiceResponse execute() {
        // The catches below map IOException to FAIL_COMMUNICATE, message encoding and decoding
        // errors to FAIL_COMPILE_MESSAGE, and any other exception to FAIL_COMMUNICATE.
        try {
            LoadBalance loadBalance = preExecute();
            Map<String, Map<String, byte[]>> data = new HashMap<String, Map<String, byte[]>>();
            data.put("head", head);
            data.put("body", body);
            // The keys "head" and "body" group the two field maps for the resolver.
            byte[] request = messageResolver.encode(data);
            if (logger.isInfoEnabled()) {
                // Only the masked form is logged, and an empty masked result skips the log line.
                byte[] maskedMessage = getLogger(code, request, messageResolver);
                if (maskedMessage.length > 0) {
                    logger.info("Request Message::{}", new String(maskedMessage, charset));
                }
            }
			// An assigned server gets a single attempt with no retry and bypasses the picker; an
			// unknown id fails the check below.
			if(serverID != null){
				logger.debug("choose server {}", serverID);
				Server server = loadBalance.chooseServer(serverID);
				checkArgument(server != null, "Can not find server %s.", serverID);
				byte[] response = server.communicate(request);
				checkState(response != null, "The message size of response was null.");
				// This path logs the reply at debug level, while the balanced path below logs it
				// at info.
				if (logger.isDebugEnabled()) {
					byte[] maskedMessage = getLogger(code, response, messageResolver);
					if (maskedMessage.length > 0) {
						logger.debug("Response Message::{}", new String(maskedMessage, charset));
					}
				}
				return new ServiceResponse(charset, MessageResolver.resolver(response));
			}
			// An IOException from here means that every attempt LoadBalance.communicate made
			// failed, or that it had no servers.
			byte[] response = loadBalance.communicate(request);
            checkState(response != null, "The message size of response was null.");
            if (logger.isInfoEnabled()) {
                byte[] maskedMessage = getLogger(code, response, messageResolver);
                if (maskedMessage.length > 0) {
                    logger.info("Response Message::{}", new String(maskedMessage, charset));
                }
            }
            return new ServiceResponse(charset, MessageResolver.resolver(response));
        } catch (IOException e) {
            return failed(UnionError.FAIL_COMMUNICATE, e);
        } catch (EncodeMessageException e) {
            return failed(UnionError.FAIL_COMPILE_MESSAGE, e);
        } catch (DecodeMessageException e) {
            return failed(UnionError.FAIL_COMPILE_MESSAGE, e);
        } catch (Exception e) {
            return failed(UnionError.FAIL_COMMUNICATE, e);
        }
    }

}
