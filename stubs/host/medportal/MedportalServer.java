/*
 * MedportalServer: a stand-in for the app's medportal server (www.medportal.example/mobileapp and its
 * images, plus the article pages of articles.host.example), written for tries and tests. It is NOT the
 * real server: it holds its state in memory, seeded at start from the class path resource
 * medportal/medportal-seed.txt, and answers the 18 actions the app sends (ReaderManager requests 0..17)
 * from that state and the request.
 *
 * One action is the stand-in's own and never sent by the app: DoctorAnswer (threadRef, answer) plays the
 * doctor: a doctor of the thread's speciality answers the thread (a new message, thread read status 1).
 * The in-process calls that the start and the tests use are the stand-in's own too: answer(threadRef,
 * text) does the same as DoctorAnswer, setLatestVersion(versionCode) sets what VersionCheck offers, and
 * threads(user) and errorReports() show what the app has sent.
 *
 * The app reaches it through the JVM's HTTP proxy setting (http.proxyHost / http.proxyPort), so requests
 * come with absolute URIs; it routes by the URI's host (or the Host header), path and query. It listens
 * on 127.0.0.1 only.
 */
package medportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class MedportalServer {

	public static final String API_HOST = "www.medportal.example";
	public static final String ARTICLE_HOST = "articles.host.example";
	/** Articles per ArticleTitleDownload page. */
	public static final int PAGE_SIZE = 10;
	/** Follow-up questions a purchased question allows. */
	public static final int FOLLOW_UP_ALLOWANCE = 2;
	public static final String SEED_RESOURCE = "/medportal/medportal-seed.txt";

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String EPOCH = "1970-01-01 00:00:00";

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();

	// seeded state
	private final Map<Integer, String> specialities = new TreeMap<Integer, String>();
	private final Map<Integer, Doctor> doctors = new TreeMap<Integer, Doctor>();
	private final Map<Integer, String> tipCategories = new TreeMap<Integer, String>();
	private final List<Tip> tips = new ArrayList<Tip>();
	private final Map<Integer, ArticleCategory> articleCategories = new TreeMap<Integer, ArticleCategory>();
	private final List<Article> articles = new ArrayList<Article>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int latestVersion = -1;

	// users and their questions
	private final List<User> users = new ArrayList<User>();
	private final Map<Integer, Pending> pending = new HashMap<Integer, Pending>();
	private final Map<Integer, InboxThread> threads = new TreeMap<Integer, InboxThread>();
	private final Map<String, Integer> specialistPicks = new HashMap<String, Integer>();
	private final Map<Integer, Integer> rotation = new HashMap<Integer, Integer>();
	private final List<String> errorReports = new ArrayList<String>();
	private int nextPendingRef = 1001;
	private int nextThreadRef = 1;
	private int nextMessageRef = 1;

	static class Doctor {
		int id, gradYear;
		int[] categories;
		String name, title, qualification, blurb, affiliations, academic, expertise, clinic, publications, photo,
				added, changed;
		boolean deleted;
	}

	static class Tip {
		int ref, category;
		String date, title, text;
	}

	static class ArticleCategory {
		int ref;
		String icon, text;
	}

	static class Article {
		int ref, category;
		String date, title, description, link;
	}

	static class User {
		String installationId, sessionId, name = "", email = "", password = "", contactNo = "";
	}

	static class Pending {
		int ref, category, doctorId;
		User user;
		String title, question;
		boolean purchased;
	}

	/** A thread of a user's inbox; threads() hands out copies. */
	public static class InboxThread {
		public int threadRef, category, readStatus, followUpAllowance, doctorId;
		public String title, marketPlaceId;
		public List<InboxMessage> messages = new ArrayList<InboxMessage>();
		User user;

		InboxThread copy() {
			InboxThread c = new InboxThread();
			c.threadRef = threadRef;
			c.category = category;
			c.readStatus = readStatus;
			c.followUpAllowance = followUpAllowance;
			c.doctorId = doctorId;
			c.title = title;
			c.marketPlaceId = marketPlaceId;
			for (InboxMessage m : messages) {
				c.messages.add(m.copy());
			}
			return c;
		}
	}

	/** A message of a thread: readStatus 1 new, 2 read; doctorId 0 for the user's own ("You"). */
	public static class InboxMessage {
		public int threadRef, messageRef, readStatus, doctorId;
		public String timestamp, senderName, body;

		InboxMessage copy() {
			InboxMessage c = new InboxMessage();
			c.threadRef = threadRef;
			c.messageRef = messageRef;
			c.readStatus = readStatus;
			c.doctorId = doctorId;
			c.timestamp = timestamp;
			c.senderName = senderName;
			c.body = body;
			return c;
		}
	}

	private MedportalServer(int port) throws IOException {
		loadSeed();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a stand-in on 127.0.0.1 and the given port (0: any free port). */
	public static MedportalServer start(int port) throws IOException {
		return new MedportalServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setLatestVersion(int versionCode) {
		latestVersion = versionCode;
	}

	/** The doctor of the thread's speciality answers it; returns the new message ref, or -1 for an unknown thread. */
	public synchronized int answer(int threadRef, String text) {
		InboxThread thread = threads.get(threadRef);
		if (thread == null || text == null || text.length() < 1) {
			return -1;
		}
		Doctor doctor = doctors.get(thread.doctorId);
		InboxMessage message = addMessage(thread, doctor.name, doctor.id, 1, text);
		thread.readStatus = 1;
		return message.messageRef;
	}

	/** The content of every errorReport received, oldest first. */
	public synchronized List<String> errorReports() {
		return new ArrayList<String>(errorReports);
	}

	/** Copies of the threads of a user, known by installation id or e-mail; empty for an unknown user. */
	public synchronized List<InboxThread> threads(String user) {
		List<InboxThread> result = new ArrayList<InboxThread>();
		User owner = findUser(user);
		for (InboxThread thread : threads.values()) {
			if (owner != null && thread.user == owner) {
				result.add(thread.copy());
			}
		}
		return result;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("medportal.port", 8080);
		MedportalServer srv = start(port);
		System.out.println("medportal stand-in listening on 127.0.0.1:" + srv.port()
				+ " (use it as the HTTP proxy for " + API_HOST + " and " + ARTICLE_HOST + ")");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = exchange.getRequestHeaders().getFirst("Host");
			}
			if (host != null && host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
			if (ARTICLE_HOST.equalsIgnoreCase(host)) {
				body = articlePage(path.substring(1));
				type = "text/html; charset=utf-8";
			} else if (path.equals("/mobileapp")) {
				body = api(uri.getRawQuery() == null ? "" : uri.getRawQuery()).getBytes(StandardCharsets.UTF_8);
			} else {
				body = image(path.substring(1));
				type = "image/png";
			}
			if (body == null) {
				code = 404;
				type = "text/plain; charset=utf-8";
				body = "not found\n".getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			code = 500;
			type = "text/plain; charset=utf-8";
			body = (e + "\n").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized byte[] image(String path) {
		return images.get(path);
	}

	private synchronized byte[] articlePage(String link) {
		for (Article article : articles) {
			if (article.link.equals(link)) {
				String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(article.title)
						+ "</title></head>\n<body><h1>" + html(article.title) + "</h1>\n<p><i>"
						+ html(articleCategories.get(article.category).text) + ", " + article.date + "</i></p>\n<p>"
						+ html(article.description) + "</p>\n<p>Article " + article.ref
						+ " of the medportal stand-in.</p></body></html>\n";
				return html.getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private synchronized String api(String rawQuery) {
		Map<String, String> q = parseQuery(rawQuery);
		String action = q.containsKey("action") ? q.get("action") : "";
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		switch (action) {
		case "NewInstall":
			newInstall(r);
			break;
		case "DoctorCount":
			doctorCount(q, r);
			break;
		case "MessageBoxDownload":
			messageBoxDownload(q, r);
			break;
		case "VersionCheck":
			versionCheck(q, r);
			break;
		case "DoctorDB":
			doctorDb(q, r);
			break;
		case "QBeforePayment":
			beforePayment(q, r);
			break;
		case "PrePurchaseQ":
			prePurchase(q, r);
			break;
		case "PurchaseQ":
			purchase(q, r);
			break;
		case "addConversation":
			addConversation(q, r);
			break;
		case "ArticleSelectList":
			articleSelectList(r);
			break;
		case "ProfileUpdate":
			profileUpdate(q, r);
			break;
		case "ArticleTitleDownload":
			articleTitles(q, r);
			break;
		case "QueryResponsePoll":
			poll(q, r);
			break;
		case "UserProfileDownload":
			profileDownload(q, r);
			break;
		case "HealthTipDownload":
			healthTips(q, r);
			break;
		case "MessageBoxMarkOpen":
			markOpen(q, r);
			break;
		case "MessageBoxDoctorDownload":
			doctorDownload(q, r);
			break;
		case "errorReport":
			errorReport(rawQuery, r);
			break;
		case "DoctorAnswer":
			int ref = answer(toInt(q.get("threadRef"), -1), q.get("answer"));
			if (ref < 0) {
				r.put("status", "UNKNOWN_THREAD");
			} else {
				r.put("status", "OK");
				r.put("messageRef", ref);
			}
			break;
		default:
			r.put("status", "UNKNOWN_ACTION");
			break;
		}
		return json(r);
	}

	// ---------------------------------------------------------------- actions

	private void newInstall(Map<String, Object> r) {
		User user = new User();
		user.installationId = hex(24);
		user.sessionId = hex(10);
		users.add(user);
		r.put("installationId", user.installationId);
		r.put("sessionId", user.sessionId);
		r.put("status", "OK");
	}

	private void doctorCount(Map<String, String> q, Map<String, Object> r) {
		if (authenticate(q.get("username"), q.get("sessionId"), r) == null) {
			return;
		}
		int count = 0;
		for (Doctor doctor : doctors.values()) {
			if (!doctor.deleted) {
				count++;
			}
		}
		r.put("status", "OK");
		r.put("doctorCount", count);
	}

	private void messageBoxDownload(Map<String, String> q, Map<String, Object> r) {
		User user = authenticate(q.get("username"), q.get("sessionId"), r);
		if (user == null) {
			return;
		}
		List<Object> list = new ArrayList<Object>();
		for (InboxThread thread : threads.values()) {
			if (thread.user == user) {
				list.add(threadJson(thread, null, false));
			}
		}
		r.put("status", "OK");
		r.put("threadList", list);
	}

	private void versionCheck(Map<String, String> q, Map<String, Object> r) {
		int installed = toInt(q.get("versionCode"), -1);
		r.put("status", "OK");
		r.put("latestVersion", latestVersion > installed ? latestVersion : -1);
	}

	private void doctorDb(Map<String, String> q, Map<String, Object> r) {
		String installed = q.get("doctorDbVersionInstalled");
		if (installed == null || !installed.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
			installed = EPOCH;
		}
		String latest = EPOCH;
		List<Object> changes = new ArrayList<Object>();
		for (Doctor doctor : doctors.values()) {
			if (doctor.changed.compareTo(latest) > 0) {
				latest = doctor.changed;
			}
			if (doctor.changed.compareTo(installed) <= 0) {
				continue;
			}
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("changeType", doctor.deleted ? 1 : doctor.added.compareTo(installed) > 0 ? 2 : 0);
			c.put("entryId", doctor.id);
			c.put("entryCategory", categoryList(doctor));
			c.put("entryName", doctor.name);
			c.put("entryTitle", doctor.title);
			c.put("entryPhotoURL", doctor.photo);
			c.put("entryBlurb", doctor.blurb);
			c.put("entryQualification", doctor.qualification);
			c.put("entryAffiliations", doctor.affiliations);
			c.put("entryAcademic", doctor.academic);
			c.put("entryExpertise", doctor.expertise);
			c.put("entryClinic", doctor.clinic);
			changes.add(c);
		}
		r.put("status", "OK");
		r.put("latestVersion", latest);
		r.put("databaseChanges", changes);
	}

	private void beforePayment(Map<String, String> q, Map<String, Object> r) {
		int category = toInt(q.get("Category"), -1);
		Doctor doctor = pickSpecialist(category);
		if (doctor == null) {
			r.put("status", "NO_SPECIALIST");
			return;
		}
		specialistPicks.put(q.get("installationID") + "|" + category, doctor.id);
		r.put("status", "OK");
		r.put("specialistId", String.valueOf(doctor.id));
	}

	private void prePurchase(Map<String, String> q, Map<String, Object> r) {
		User user = findUser(q.get("installationID"));
		int category = toInt(q.get("Category"), -1);
		String question = q.get("Question");
		if (user == null) {
			r.put("status", "UNKNOWN_USER");
			return;
		}
		if (!specialities.containsKey(category)) {
			r.put("status", "UNKNOWN_CATEGORY");
			return;
		}
		if (question == null || question.trim().length() < 1) {
			r.put("status", "NO_QUESTION");
			return;
		}
		Integer picked = specialistPicks.remove(q.get("installationID") + "|" + category);
		Doctor doctor = picked != null && !doctors.get(picked).deleted ? doctors.get(picked) : pickSpecialist(category);
		if (doctor == null) {
			r.put("status", "NO_SPECIALIST");
			return;
		}
		Pending p = new Pending();
		p.ref = nextPendingRef++;
		p.user = user;
		p.category = category;
		p.doctorId = doctor.id;
		p.title = q.containsKey("Title") ? q.get("Title") : "";
		p.question = question;
		pending.put(p.ref, p);
		r.put("status", "OK");
		r.put("messageReference", p.ref);
	}

	private void purchase(Map<String, String> q, Map<String, Object> r) {
		User user = authenticate(q.get("installationID"), q.get("sessionId"), r);
		if (user == null) {
			return;
		}
		Pending p = pending.get(toInt(q.get("messageReference"), -1));
		if (p == null || p.user != user) {
			r.put("status", "UNKNOWN_REFERENCE");
			return;
		}
		if (p.purchased) {
			r.put("status", "ALREADY_PURCHASED");
			return;
		}
		p.purchased = true;
		InboxThread thread = new InboxThread();
		thread.threadRef = nextThreadRef++;
		thread.user = user;
		thread.category = p.category;
		thread.doctorId = p.doctorId;
		thread.title = p.title;
		thread.readStatus = 0;
		thread.followUpAllowance = FOLLOW_UP_ALLOWANCE;
		thread.marketPlaceId = q.get("marketPlaceID");
		addMessage(thread, "You", 0, 2, p.question);
		threads.put(thread.threadRef, thread);
		r.put("status", "OK");
	}

	private void addConversation(Map<String, String> q, Map<String, Object> r) {
		User user = authenticate(q.get("installationID"), q.get("sessionId"), r);
		if (user == null) {
			return;
		}
		InboxThread thread = threads.get(toInt(q.get("threadRef"), -1));
		String text = q.get("questionText");
		if (thread == null || thread.user != user) {
			r.put("status", "UNKNOWN_THREAD");
		} else if (thread.followUpAllowance < 1) {
			r.put("status", "NO_FOLLOW_UP_LEFT");
		} else if (text == null || text.trim().length() < 1) {
			r.put("status", "NO_QUESTION");
		} else {
			thread.followUpAllowance--;
			addMessage(thread, "You", 0, 2, text);
			r.put("status", "OK");
			r.put("followUpQuestions", thread.followUpAllowance);
		}
	}

	private void articleSelectList(Map<String, Object> r) {
		List<Object> list = new ArrayList<Object>();
		for (ArticleCategory category : articleCategories.values()) {
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("articleCategoryRef", category.ref);
			c.put("articleCategoryIcon", category.icon);
			c.put("articleCategoryText", category.text);
			list.add(c);
		}
		r.put("status", "OK");
		r.put("articleSelections", list);
	}

	private void profileUpdate(Map<String, String> q, Map<String, Object> r) {
		User user = authenticate(q.get("installationID"), q.get("sessionId"), r);
		if (user == null) {
			return;
		}
		String email = q.containsKey("userEmail") ? q.get("userEmail").trim() : "";
		User other = findUser(email);
		if (email.length() > 0 && other != null && other != user) {
			r.put("status", "EMAIL_TAKEN");
			return;
		}
		user.name = q.containsKey("personName") ? q.get("personName") : "";
		user.email = email;
		user.password = q.containsKey("userPass") ? q.get("userPass") : "";
		r.put("status", "OK");
	}

	private void articleTitles(Map<String, String> q, Map<String, Object> r) {
		int category = toInt(q.get("articleCategoryRef"), -1);
		int start = Math.max(0, toInt(q.get("startPoint"), 0));
		if (!articleCategories.containsKey(category)) {
			r.put("status", "UNKNOWN_CATEGORY");
			return;
		}
		List<Article> list = new ArrayList<Article>();
		for (Article article : articles) {
			if (article.category == category) {
				list.add(article);
			}
		}
		Collections.sort(list, (a, b) -> a.date.equals(b.date) ? a.ref - b.ref : b.date.compareTo(a.date));
		List<Object> page = new ArrayList<Object>();
		for (int i = start; i < list.size() && i < start + PAGE_SIZE; i++) {
			Article article = list.get(i);
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("articleRef", article.ref);
			a.put("articleTitle", article.title);
			a.put("articleDescription", article.description);
			a.put("publishDate", article.date);
			a.put("articleLink", article.link);
			page.add(a);
		}
		r.put("status", "OK");
		r.put("articleArray", page);
	}

	private void poll(Map<String, String> q, Map<String, Object> r) {
		Map<String, Object> refusal = new LinkedHashMap<String, Object>();
		User user = authenticate(q.get("installationID"), q.get("sessionId"), refusal);
		if (user == null) {
			r.put("responseMessage", refusal.get("status"));
			return;
		}
		String since = q.get("lastPollingTime");
		if (since == null || !since.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
			since = EPOCH;
		}
		List<Object> list = new ArrayList<Object>();
		for (InboxThread thread : threads.values()) {
			if (thread.user == user) {
				Map<String, Object> t = threadJson(thread, since, true);
				if (!((List<?>) t.get("messageList")).isEmpty()) {
					list.add(t);
				}
			}
		}
		r.put("responseMessage", "OK");
		r.put("lastPollingTime", now());
		r.put("threadList", list);
	}

	private void profileDownload(Map<String, String> q, Map<String, Object> r) {
		User user = authenticate(q.get("username"), q.get("sessionId"), r);
		if (user == null) {
			return;
		}
		r.put("status", "OK");
		r.put("userName", user.name);
		r.put("contactNo", user.contactNo);
		r.put("email", user.email);
	}

	private void healthTips(Map<String, String> q, Map<String, Object> r) {
		if (authenticate(q.get("username"), q.get("sessionId"), r) == null) {
			return;
		}
		String date = q.get("Date");
		if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			date = now();
		}
		date = date.substring(0, 10);
		int category = toInt(q.get("tipCategory"), -1);
		List<Tip> found = new ArrayList<Tip>();
		for (Tip tip : tips) {
			if (tip.category == category && tip.date.compareTo(date) <= 0) {
				found.add(tip);
			}
		}
		Collections.sort(found, (a, b) -> a.date.equals(b.date) ? a.ref - b.ref : b.date.compareTo(a.date));
		List<Object> list = new ArrayList<Object>();
		for (Tip tip : found) {
			Map<String, Object> t = new LinkedHashMap<String, Object>();
			t.put("tipRef", tip.ref);
			t.put("tipTitle", tip.title);
			t.put("tipText", tip.text);
			t.put("tipPostedDate", tip.date);
			t.put("tipCategoryId", tip.category);
			t.put("tipCategoryName", tipCategories.get(tip.category));
			list.add(t);
		}
		r.put("status", "OK");
		r.put("healthTipList", list);
	}

	private void markOpen(Map<String, String> q, Map<String, Object> r) {
		// the app sends sessionID here (sessionId everywhere else)
		User user = authenticate(q.get("username"), q.get("sessionID"), r);
		if (user == null) {
			return;
		}
		List<Integer> refs = new ArrayList<Integer>();
		String arr = q.containsKey("messageRefArr") ? q.get("messageRefArr") : "";
		for (String part : arr.split(",")) {
			if (part.trim().length() > 0) {
				int ref = toInt(part.trim(), -1);
				if (ref < 0) {
					r.put("status", "BAD_REFERENCE");
					return;
				}
				refs.add(ref);
			}
		}
		for (InboxThread thread : threads.values()) {
			if (thread.user != user) {
				continue;
			}
			boolean answered = false, allRead = true;
			for (InboxMessage message : thread.messages) {
				if (refs.contains(message.messageRef)) {
					message.readStatus = 2;
				}
				answered |= message.doctorId != 0;
				allRead &= message.readStatus == 2;
			}
			if (answered && allRead && thread.readStatus == 1) {
				thread.readStatus = 2;
			}
		}
		r.put("status", "OK");
	}

	private void doctorDownload(Map<String, String> q, Map<String, Object> r) {
		if (authenticate(q.get("username"), q.get("sessionId"), r) == null) {
			return;
		}
		Doctor doctor = doctors.get(toInt(q.get("doctorId"), -1));
		if (doctor == null) {
			r.put("status", "UNKNOWN_DOCTOR");
			return;
		}
		r.put("status", "OK");
		r.put("entryCategory", categoryList(doctor));
		r.put("entryId", doctor.id);
		r.put("entryName", doctor.name);
		r.put("entryQualification", doctor.qualification);
		r.put("entryTitle", doctor.title);
		r.put("entryPhotoURL", "http://" + API_HOST + "/" + doctor.photo);
		r.put("entryBlurb", doctor.blurb);
		r.put("entryGradYear", doctor.gradYear);
		r.put("entryAffiliations", doctor.affiliations);
		r.put("professionalPublications", doctor.publications);
	}

	/** ReaderManager does not encode the content: it is everything after "content=", decoded where it can be. */
	private void errorReport(String rawQuery, Map<String, Object> r) {
		int at = rawQuery.indexOf("content=");
		if (at < 0) {
			r.put("status", "NO_CONTENT");
			return;
		}
		errorReports.add(decode(rawQuery.substring(at + "content=".length())));
		r.put("status", "OK");
	}

	// ---------------------------------------------------------------- helpers

	private User findUser(String name) {
		if (name == null || name.length() < 1) {
			return null;
		}
		for (String candidate : new String[] { name, name.replace(' ', '+') }) {
			for (User user : users) {
				if (user.installationId.equals(candidate)
						|| (user.email.length() > 0 && user.email.equalsIgnoreCase(candidate))) {
					return user;
				}
			}
		}
		return null;
	}

	/** The user, known by installation id or e-mail, whose session id or password matches; else null and a refusal in r. */
	private User authenticate(String name, String session, Map<String, Object> r) {
		User user = findUser(name);
		if (user == null) {
			r.put("status", "UNKNOWN_USER");
			return null;
		}
		if (session == null || !(session.equals(user.sessionId)
				|| (user.password.length() > 0 && session.equals(user.password)))) {
			r.put("status", "BAD_SESSION");
			return null;
		}
		return user;
	}

	/** The next active doctor of the speciality, in turn; null when there is none. */
	private Doctor pickSpecialist(int category) {
		List<Doctor> list = new ArrayList<Doctor>();
		for (Doctor doctor : doctors.values()) {
			if (!doctor.deleted && categoryList(doctor).contains(category)) {
				list.add(doctor);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		int turn = rotation.containsKey(category) ? rotation.get(category) : 0;
		rotation.put(category, turn + 1);
		return list.get(turn % list.size());
	}

	private InboxMessage addMessage(InboxThread thread, String sender, int doctorId, int readStatus, String body) {
		InboxMessage message = new InboxMessage();
		message.threadRef = thread.threadRef;
		message.messageRef = nextMessageRef++;
		message.readStatus = readStatus;
		message.doctorId = doctorId;
		message.senderName = sender;
		message.timestamp = now();
		message.body = body;
		thread.messages.add(message);
		return message;
	}

	/** A thread as MessageBoxDownload gives it, or for a poll (category, avatarURL, only messages stamped at or after since). */
	private Map<String, Object> threadJson(InboxThread thread, String since, boolean poll) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("threadRef", thread.threadRef);
		t.put("readStatus", thread.readStatus);
		if (poll) {
			t.put("category", thread.category);
		}
		t.put("title", thread.title);
		t.put("followUpAllowance", thread.followUpAllowance);
		List<Object> messages = new ArrayList<Object>();
		for (InboxMessage message : thread.messages) {
			if (since != null && message.timestamp.compareTo(since) < 0) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("threadRef", message.threadRef);
			m.put("messageRef", message.messageRef);
			m.put("readStatus", message.readStatus);
			m.put("messageTimestamp", message.timestamp);
			m.put("senderName", message.senderName);
			m.put("doctorID", message.doctorId);
			if (poll) {
				Doctor doctor = doctors.get(message.doctorId);
				m.put("avatarURL", doctor == null ? "" : "http://" + API_HOST + "/" + doctor.photo);
			}
			m.put("messageBody", message.body);
			messages.add(m);
		}
		t.put("messageList", messages);
		return t;
	}

	private static List<Object> categoryList(Doctor doctor) {
		List<Object> list = new ArrayList<Object>();
		for (int c : doctor.categories) {
			list.add(c);
		}
		return list;
	}

	private static String now() {
		return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (key.length() > 0 && !q.containsKey(key)) {
				q.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(o, sb);
		return sb.toString();
	}

	private static void json(Object o, StringBuilder sb) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				json(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object item : (List<?>) o) {
				sb.append(sep);
				json(item, sb);
				sep = ",";
			}
			sb.append(']');
		} else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	// ---------------------------------------------------------------- seed and images

	private void loadSeed() throws IOException {
		InputStream in = MedportalServer.class.getResourceAsStream(SEED_RESOURCE);
		if (in == null) {
			throw new IOException("seed not on the class path: " + SEED_RESOURCE);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		int number = 0;
		while ((line = reader.readLine()) != null) {
			number++;
			if (line.trim().length() < 1 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			try {
				seedRecord(f);
			} catch (RuntimeException e) {
				throw new IOException(SEED_RESOURCE + " line " + number + ": " + e, e);
			}
		}
		reader.close();
		for (Doctor doctor : doctors.values()) {
			images.put(doctor.photo, png(doctor.photo, true));
		}
		for (ArticleCategory category : articleCategories.values()) {
			images.put(category.icon, png(category.icon, false));
		}
	}

	private void seedRecord(String[] f) {
		switch (f[0]) {
		case "appversion":
			latestVersion = Integer.parseInt(f[1]);
			break;
		case "speciality":
			specialities.put(Integer.parseInt(f[1]), f[2]);
			break;
		case "doctor":
			Doctor d = new Doctor();
			d.id = Integer.parseInt(f[1]);
			String[] cats = f[2].split(",");
			d.categories = new int[cats.length];
			for (int i = 0; i < cats.length; i++) {
				d.categories[i] = Integer.parseInt(cats[i].trim());
				if (!specialities.containsKey(d.categories[i])) {
					throw new IllegalArgumentException("unknown speciality " + d.categories[i]);
				}
			}
			d.name = f[3];
			d.title = f[4];
			d.qualification = f[5];
			d.blurb = f[6];
			d.affiliations = f[7];
			d.academic = f[8];
			d.expertise = f[9];
			d.clinic = f[10];
			d.gradYear = Integer.parseInt(f[11]);
			d.publications = f[12];
			d.photo = f[13];
			d.added = f[14];
			d.changed = f[15];
			d.deleted = f[16].equals("deleted");
			doctors.put(d.id, d);
			break;
		case "tipcategory":
			tipCategories.put(Integer.parseInt(f[1]), f[2]);
			break;
		case "tip":
			Tip t = new Tip();
			t.ref = Integer.parseInt(f[1]);
			t.category = Integer.parseInt(f[2]);
			t.date = f[3];
			t.title = f[4];
			t.text = f[5];
			tips.add(t);
			break;
		case "articlecategory":
			ArticleCategory c = new ArticleCategory();
			c.ref = Integer.parseInt(f[1]);
			c.icon = f[2];
			c.text = f[3];
			articleCategories.put(c.ref, c);
			break;
		case "article":
			Article a = new Article();
			a.ref = Integer.parseInt(f[1]);
			a.category = Integer.parseInt(f[2]);
			a.date = f[3];
			a.title = f[4];
			a.description = f[5];
			a.link = f[6];
			articles.add(a);
			break;
		default:
			throw new IllegalArgumentException("unknown record type " + f[0]);
		}
	}

	/** A 96x96 RGB PNG: a colour from the path, with a pale head and shoulders (doctor) or diamond (icon). */
	private static byte[] png(String path, boolean person) {
		int size = 96;
		int hash = path.hashCode();
		int bg = 0x404040 | (hash & 0x7f7f7f);
		int fg = 0xf0e0d0;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int dx = x - size / 2, dy = y - size / 2;
				boolean inside = person
						? dx * dx + (y - 36) * (y - 36) < 18 * 18 || (y > 62 && dx * dx + (y - 96) * (y - 96) < 36 * 36)
						: Math.abs(dx) + Math.abs(dy) < 32;
				image.setRGB(x, y, inside ? fg : bg);
			}
		}
		try {
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			ImageIO.write(image, "png", file);
			return file.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
