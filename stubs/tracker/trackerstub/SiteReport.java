/*
 * Part of the tracker server stand-in (see TrackerServer): the marked place report, worked out
 * from the trackers' points against each site's shape.
 */
package trackerstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class SiteReport {

	private SiteReport() {
	}

	/**
	 * One event for each stay of each asked tracker inside each asked site within the range: enter
	 * and leave are the first and last points inside, the distance (km) runs through them. Stays
	 * shorter than filterTime (hh:mm:ss) are left out.
	 */
	static List<ObjectNode> events(TrackerServer server, TrackerServer.Session s, JsonNode in) {
		String[] hms = in.path("filterTime").asText("00:00:00").split(":");
		long minStay = ((Long.parseLong(hms[0]) * 60 + Long.parseLong(hms[1])) * 60 + Long.parseLong(hms[2])) * 1000;
		List<ObjectNode> events = new ArrayList<>();
		for (JsonNode trackerId : in.path("gpsUnitsIds")) {
			TrackerServer.Tracker t = server.visibleTracker(s, trackerId.asText());
			if (t == null) {
				continue;
			}
			List<TrackerServer.Point> points = TrackerServer.inRange(t, in);
			for (JsonNode site : server.data.sites()) {
				if (!contains(in.path("markedPlacesIds"), site.path("id").asText())) {
					continue;
				}
				TrackerServer.Point enter = null, last = null;
				double metres = 0;
				for (TrackerServer.Point p : points) {
					if (inside(site, p)) {
						if (enter == null) {
							enter = p;
							metres = 0;
						} else {
							metres += metres(last.lat(), last.lng(), p.lat(), p.lng());
						}
						last = p;
					} else if (enter != null) {
						add(events, t, site, enter, last, metres, minStay);
						enter = null;
					}
				}
				if (enter != null) {
					add(events, t, site, enter, last, metres, minStay);
				}
			}
		}
		return events;
	}

	private static void add(List<ObjectNode> events, TrackerServer.Tracker t, JsonNode site,
			TrackerServer.Point enter, TrackerServer.Point leave, double metres, long minStay) {
		long duration = leave.dateTime() - enter.dateTime();
		if (duration >= minStay) {
			events.add(TrackerServer.JSON.createObjectNode().put("fleetUnitId", t.id())
					.put("markedPlaceId", site.path("id").asText()).put("enterDateTime", enter.dateTime())
					.put("leaveDateTime", leave.dateTime()).put("durationInside", duration)
					.put("distanceInside", metres / 1000));
		}
	}

	private static boolean contains(JsonNode ids, String id) {
		for (JsonNode n : ids) {
			if (n.asText().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** A circle by its centre and radius (m), a polygon by its vertexes, a rectangle by their box. */
	static boolean inside(JsonNode site, TrackerServer.Point p) {
		JsonNode v = site.path("vertexes");
		switch (site.path("type").asText()) {
			case "MARKER_CIRCLE":
				JsonNode c = site.path("centerLocation");
				return metres(c.path("lat").asDouble(), c.path("lng").asDouble(), p.lat(), p.lng())
						<= site.path("radius").asDouble();
			case "RECTANGLE":
				double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
				for (JsonNode n : v) {
					minLat = Math.min(minLat, n.path("lat").asDouble());
					maxLat = Math.max(maxLat, n.path("lat").asDouble());
					minLng = Math.min(minLng, n.path("lng").asDouble());
					maxLng = Math.max(maxLng, n.path("lng").asDouble());
				}
				return p.lat() >= minLat && p.lat() <= maxLat && p.lng() >= minLng && p.lng() <= maxLng;
			case "POLYGON":
				boolean in = false;
				for (int i = 0, j = v.size() - 1; i < v.size(); j = i++) {
					double yi = v.get(i).path("lat").asDouble(), xi = v.get(i).path("lng").asDouble();
					double yj = v.get(j).path("lat").asDouble(), xj = v.get(j).path("lng").asDouble();
					if ((yi > p.lat()) != (yj > p.lat()) && p.lng() < (xj - xi) * (p.lat() - yi) / (yj - yi) + xi) {
						in = !in;
					}
				}
				return in;
			default:
				return false;
		}
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
