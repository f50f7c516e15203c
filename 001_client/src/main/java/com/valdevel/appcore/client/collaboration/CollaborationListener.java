/*
 * Receives presence updates for one channel: the initial member list, then single arrivals and
 * departures.
 */
package com.valdevel.appcore.client.collaboration;

import java.util.List;

public interface CollaborationListener {
	public void setCollaborators(Collaborator me, List<Collaborator> collaborators);
	public void addCollaborator(Collaborator collaborator);
	public void removeCollaborator(Collaborator collaborator);
}
