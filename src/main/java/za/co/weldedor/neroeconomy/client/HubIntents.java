package za.co.weldedor.neroeconomy.client;

import java.util.UUID;

import za.co.weldedor.neroeconomy.hub.HubAction;

/**
 * The single outbound channel for hub actions.
 */
public interface HubIntents {

	/**
	 * What target, valueA, valueB and text mean depends on the action; auction sends pass 0 and "" for unused ones.
	 */
	void send(HubAction action, UUID target, long valueA, long valueB, String text);
}
