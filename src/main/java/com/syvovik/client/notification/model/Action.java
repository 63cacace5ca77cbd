package com.syvovik.client.notification.model;

import java.io.Serializable;

/**
 * An action attached to an event. Subclasses carry the parameters of their type. Events are
 * persisted, so actions must stay Serializable.
 */
public class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private ActionType type;
    private boolean automatic;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ActionType getType() {
        return type;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    /**
     * An automatic first action runs as soon as its event is shown.
     */
    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    @Override
    public String toString() {
        return "Action{id=" + id + ", type=" + type + ", automatic=" + automatic + '}';
    }
}
