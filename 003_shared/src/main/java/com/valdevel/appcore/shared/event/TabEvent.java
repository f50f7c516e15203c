package com.valdevel.appcore.shared.event;

/**
 * This event demands to create a new tab or receives a new tab to display.
 * 
 */
public class TabEvent extends TaskEvent {
    /**
     * Protected so subclasses can set these fields directly.
     */
    protected String actor;
    protected String email;
    protected String domain;
    protected String id;
    protected String type;

    /**
     * Leaves every field null, including id.
     */
    public TabEvent() {
    }

    /**
     * Constructor for tab event
     * @param actor Who is creating the tab?
     * @param owner Who is it meant for?
     * @param email e-mail address stored with the event
     * @param domain Where is he/she seeing it?
     * @param type top, live, settings etc.
     */
    public TabEvent(String actor, String owner, String email, String domain, String type) {
        this.actor = actor;
        this.email = email;
        this.domain = domain;
        this.type = type;
        // Owner is kept only inside the id: owner "u1" and type "live" give "u1:live", and a null
        // owner gives "null:live".
        this.id = owner + ":" + type;
    }


    public String getActor() {
        return actor;
    }

    public String getEmail() {
        return email;
    }

    public String getDomain() {
        return domain;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
