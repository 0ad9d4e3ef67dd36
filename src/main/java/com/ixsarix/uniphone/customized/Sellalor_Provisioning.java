package com.ixsarix.uniphone.customized;

/**
 * Provisioning of the Sellalor build. Sellalor_Module is the twin of Nokia_Module, so it speaks
 * the same REST v3 protocol with the same server and SMS sender: Nokia_Provisioning's.
 */
public class Sellalor_Provisioning extends Nokia_Provisioning {

	private Sellalor_Provisioning() {
	}

	//Singleton pattern. Get the Provisioning instance in use.
	public static ICustomerProvisioningAPI getInstance() {
		if (s_instance == null) {
			synchronized (Sellalor_Provisioning.class) {
				if (s_instance == null) {
					s_instance = new Sellalor_Provisioning();
				}
			}
		}
		return s_instance;
	}
}
