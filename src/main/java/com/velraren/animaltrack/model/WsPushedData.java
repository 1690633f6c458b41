/*
 * Models one message pushed over the data stream. Its TrackersDataResponse holds the user's own
 * FleetUnits plus a list of GroupData, each naming a user and carrying a location and that user's
 * units. A unit can therefore arrive twice, once directly and once inside a group, and nothing
 * here removes such duplicates.
 */
package com.velraren.animaltrack.model;

import java.util.ArrayList;

public class WsPushedData {

	private TrackersDataResponse trackersDataResponse;
	
	public TrackersDataResponse getTrackersDataResponse() {
		return trackersDataResponse;
	}
	public void setTrackersDataResponse(TrackersDataResponse trackersDataResponse) {
		this.trackersDataResponse = trackersDataResponse;
	}

	public static class TrackersDataResponse {

		private ArrayList<FleetUnit> fleetUnits;
		private ArrayList<GroupData> groupData;
		
		public ArrayList<FleetUnit> getFleetUnits() {
			return fleetUnits;
		}
		public void setFleetUnits(ArrayList<FleetUnit> fleetUnits) {
			this.fleetUnits = fleetUnits;
		}
		public ArrayList<GroupData> getGroupData() {
			return groupData;
		}
		public void setGroupData(ArrayList<GroupData> groupData) {
			this.groupData = groupData;
		}
	}

	public static class GroupData {

		private String user;
		private GroupLeaderLocation location;
		private ArrayList<FleetUnit> units;
		
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public GroupLeaderLocation getLocation() {
			return location;
		}
		public void setLocation(GroupLeaderLocation location) {
			this.location = location;
		}
		public ArrayList<FleetUnit> getUnits() {
			return units;
		}
		public void setUnits(ArrayList<FleetUnit> units) {
			this.units = units;
		}
	}

	/** A point, as Sites.Loc. */
	public static class GroupLeaderLocation extends Sites.Loc {
	}
}
