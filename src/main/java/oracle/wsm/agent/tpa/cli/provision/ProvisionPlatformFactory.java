package oracle.wsm.agent.tpa.cli.provision;

import oracle.wsm.agent.tpa.cli.provision.jboss.ProvisionJBossPlatform;
import oracle.wsm.agent.tpa.cli.provision.was.ProvisionWASPlatform;

/**
 * Maps a platform name to its provisioning implementation.
 */
public class ProvisionPlatformFactory {
	
	/**
	 * Gets the corresponding impl class of a given platform
	 * 
	 * @param platform
	 * @return
	 * 		ProvisionPlatform, or null for an unknown platform
	 */
	public static ProvisionPlatform getProvisionPlatform(String platform){
		// The match ignores case. A null platform throws NullPointerException.
		if(platform.equalsIgnoreCase(ProvisionPlatform.WAS_PLATFORM))
		{
			return new ProvisionWASPlatform();
		}else if(platform.equalsIgnoreCase(ProvisionPlatform.JBOSS_PLATFORM)){
			return new ProvisionJBossPlatform();
		}
		return null;
	}

}
