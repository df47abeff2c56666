// Stand-in for the plug-in's client library (its maker's, not served): just the members that
// ElriFenInteraction uses. The client hands each plug-in an interaction context, then loads and
// destroys it; here the host example plays the client.
package com.elrifen;

import java.util.Map;

public class ElriFenClient {
  public interface Plugin {
    void init(ElriFenClient client, InteractionContext context);

    void onLoad();

    void onDestroy();
  }

  /** The interaction that the client shows through a plug-in. */
  public static class InteractionContext {
    private final String interactionId;
    private final String name;
    private final String interactionTypeId;
    private final String pluginType;
    private final String dialogueId;
    private final String dialogueName;
    private final String positionIdentifier;
    private final String positionName;
    private final Map<String, String> parameters;

    public InteractionContext(String interactionId, String name, String interactionTypeId, String pluginType,
        String dialogueId, String dialogueName, String positionIdentifier, String positionName,
        Map<String, String> parameters) {
      this.interactionId = interactionId;
      this.name = name;
      this.interactionTypeId = interactionTypeId;
      this.pluginType = pluginType;
      this.dialogueId = dialogueId;
      this.dialogueName = dialogueName;
      this.positionIdentifier = positionIdentifier;
      this.positionName = positionName;
      this.parameters = parameters;
    }

    public String getInteractionId() { return interactionId; }
    public String getName() { return name; }
    public String getInteractionTypeId() { return interactionTypeId; }
    public String getPluginType() { return pluginType; }
    public String getDialogueId() { return dialogueId; }
    public String getDialogueName() { return dialogueName; }
    public String getPositionIdentifier() { return positionIdentifier; }
    public String getPositionName() { return positionName; }
    public Map<String, String> getParameters() { return parameters; }
  }
}
