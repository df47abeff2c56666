/*
 * Exposes an interaction as a plugin whose state is filled across the client's lifecycle calls:
 * init stores the client and context, onLoad copies the context's details into a map and publishes
 * it as a load event, and onDestroy publishes that same map as a destroyed event. init must run
 * before onLoad, which reads the context without a null check.
 */
package com.elrifen.blueconicreactnative;

import com.elrifen.ElriFenClient;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ElriFenInteraction implements ElriFenClient.Plugin {
  private Map<String, Object> properties;
  private ElriFenClient elriFenClient;
  private ElriFenClient.InteractionContext interactionContext;
  private String interactionId;

  @Override
  public void onLoad() {
    Map<String, Object> currentProperties = new HashMap<>();

    interactionId = interactionContext.getInteractionId();
    currentProperties.put("id", interactionId);
    currentProperties.put("name", interactionContext.getName());
    currentProperties.put("type", interactionContext.getInteractionTypeId());
    currentProperties.put("pluginType", interactionContext.getPluginType());
    currentProperties.put("dialogueId", interactionContext.getDialogueId());
    currentProperties.put("dialogueName", interactionContext.getDialogueName());
    currentProperties.put("positionId", interactionContext.getPositionIdentifier());
    currentProperties.put("positionName", interactionContext.getPositionName());
    currentProperties.put("parameters", interactionContext.getParameters());

    properties = currentProperties;

    // The load event is skipped when the id is null, yet properties is still set, so onDestroy
    // will still publish.
    if (interactionId != null) {
      ElriFenClientModule.publishDialogueEvent(properties, "onElriFenPluginLoad");
    }
  }

  @Override
  public void onDestroy() {
    if (properties != null) {
      ElriFenClientModule.publishDialogueEvent(properties, "onElriFenPluginDestroyed");
    }
  }

  @Override
  public void init(ElriFenClient client, ElriFenClient.InteractionContext context) {
    elriFenClient = client;
    interactionContext = context;
  }
}
