/*
 * Stand-in for the booking server, which can't be had here (see README). A small HTTP server on
 * this machine: it keeps its state in memory, loaded from seed.json beside it, and computes each
 * reply of the app's contract from that state and the call. A call is one JSON POST,
 * {service, method, args, token}; the reply is {code, message, data}, code "0" for success.
 * Text messages that the real server would send by SMS go to an outbox.
 */
package com.rallerel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingServer {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final String MOBILE = "(^0?[1][358][0-9]{9}$)";
	private static final String[] SIGNS = { "上午", "下午" };

	private final HttpServer http;
	private final JSONObject seed;
	private int newestVersion;

	private final Map<String, JSONObject> hospitals = new LinkedHashMap<>();
	private final Map<String, JSONObject> doctors = new LinkedHashMap<>();
	private final Map<String, JSONObject> patients = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
	private final Map<String, JSONObject> numbers = new LinkedHashMap<>();
	private final Map<String, JSONObject> orders = new LinkedHashMap<>();
	private final Map<String, JSONArray> reviews = new HashMap<>();
	private final JSONArray feedback;
	private final List<JSONObject> outbox = new ArrayList<>();
	private final List<JSONObject> calls = new ArrayList<>();

	public BookingServer(int port) throws IOException, JSONException {
		try (InputStream in = BookingServer.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		newestVersion = seed.getInt("newestVersion");
		feedback = seed.getJSONArray("feedback");
		for (JSONObject h : list(seed.getJSONArray("hospitals"))) {
			hospitals.put(h.getString("hospitalId"), h);
		}
		for (JSONObject p : list(seed.getJSONArray("patients"))) {
			patients.put(p.getString("patientCard"), p);
		}
		for (JSONObject d : list(seed.getJSONArray("doctors"))) {
			doctors.put(d.getString("docHisId"), d);
			reviews.put(d.getString("docHisId"), d.optJSONArray("reviews") == null ? new JSONArray() : d.getJSONArray("reviews"));
		}
		makeSessions(LocalDate.now());

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/bookplat", this::call);
		http.createContext("/download", this::download);
		http.start();
	}

	/** The address that the app's DataExchangeUtil.serverUrl takes. */
	public String url() {
		return base() + "/bookplat";
	}

	public void stop() {
		http.stop(0);
	}

	public void setNewestVersion(int version) {
		newestVersion = version;
	}

	/** The messages "sent", oldest first: {from (a patientId, or none), to, text}. */
	public synchronized List<JSONObject> outbox() {
		return new ArrayList<>(outbox);
	}

	/** The calls received, oldest first: {service, method, args}. */
	public synchronized List<JSONObject> calls() {
		return new ArrayList<>(calls);
	}

	private String base() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	/** Each doctor's timetable gives a session a day, for each half-day of it, on the days after today. */
	private void makeSessions(LocalDate today) throws JSONException {
		for (int day = 1; day <= seed.getInt("days"); day++) {
			LocalDate date = today.plusDays(day);
			for (JSONObject doc : doctors.values()) {
				JSONArray signs = doc.getJSONArray("signs");
				for (int s = 0; s < signs.length(); s++) {
					int sign = signs.getInt(s);
					String schemeId = "S" + (sessions.size() + 1);
					JSONObject session = new JSONObject().put("schemeId", schemeId).put("docHisId", doc.getString("docHisId"))
							.put("resDate", date.format(DAY)).put("resTimeSign", sign).put("state", doc.optInt("state", 0))
							.put("date", date + " " + SIGNS[sign]);
					sessions.put(schemeId, session);
					int start = sign == 0 ? 8 * 60 : 13 * 60 + 30;
					for (int n = 1; n <= doc.getInt("numbers"); n++) {
						int minutes = start + (n - 1) * 15;
						String numId = schemeId + "-" + n;
						numbers.put(numId, new JSONObject().put("numId", numId).put("schemeId", schemeId).put("resNumber", String.valueOf(n))
								.put("resTime", String.format("%02d%02d", minutes / 60, minutes % 60)).put("taken", false));
					}
				}
			}
		}
	}

	private void call(HttpExchange exchange) throws IOException {
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject args = request.optJSONObject("args") == null ? new JSONObject() : request.getJSONObject("args");
			JSONObject reply = answer(request.getString("service") + "/" + request.getString("method"), args, request.optString("token", null));
			send(exchange, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		send(exchange, "application/vnd.android.package-archive", ("bookplat version " + newestVersion).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(String call, JSONObject args, String token) throws JSONException {
		calls.add(new JSONObject().put("service", call.split("/")[0]).put("method", call.split("/")[1]).put("args", args));
		JSONObject patient = token == null || !tokens.containsKey(token) ? null : patients.get(tokens.get(token));
		switch (call) {
		case "patientService/Login": {
			JSONObject p = patients.get(args.optString("idcard"));
			if (p == null || !p.getString("password").equals(args.optString("password"))) {
				return failure("身份证号或密码错误");
			}
			return signIn(p);
		}
		case "patientService/RegPatient": {
			String card = args.optString("patientCard");
			if (patients.containsKey(card)) {
				return failure("该身份证号已注册");
			}
			JSONObject p = new JSONObject().put("patientId", String.format("P%04d", patients.size() + 1)).put("patientCard", card)
					.put("password", args.optString("password")).put("patientName", args.optString("patientName"))
					.put("patientMobile", args.optString("patientMobile"));
			patients.put(card, p);
			return signIn(p);
		}
		case "patientService/TakePassword": {
			JSONObject p = patients.get(args.optString("patientCard"));
			if (p == null || !p.getString("patientName").equals(args.optString("patientName"))
					|| !p.getString("patientMobile").equals(args.optString("patientMobile"))) {
				return failure("身份证号、姓名与手机号码不符");
			}
			outbox.add(new JSONObject().put("to", p.getString("patientMobile")).put("text", "您的预约挂号密码是" + p.getString("password")));
			return success("密码已发送到您的手机" + p.getString("patientMobile"));
		}
		case "patientService/Index": {
			JSONObject data = new JSONObject();
			if (args.optBoolean("loadArea")) {
				data.put("areaList", seed.getJSONArray("areas"));
			}
			return success(data);
		}
		case "updateService/CheckUpdate": {
			boolean newer = args.optInt("version") < newestVersion;
			return success(new JSONObject().put("update", newer ? "1" : "0").put("url", newer ? base() + "/download/bookplat.apk" : ""));
		}
		case "hospitalService/QueryHospitalList": {
			JSONArray list = new JSONArray();
			for (JSONObject h : hospitals.values()) {
				if (h.getString("areaCode").equals(args.optString("areaCode"))) {
					list.put(h);
				}
			}
			return success(new JSONObject().put("dataList", list));
		}
		case "hospitalService/QueryHospitalInfo": {
			JSONObject h = hospitals.get(args.optString("hospitalId"));
			return h == null ? failure("医院不存在") : success(new JSONObject().put("hospital", h));
		}
		case "hospitalService/QueryHospitalInfoByDoc": {
			JSONArray list = new JSONArray();
			for (JSONObject h : hospitals.values()) {
				for (JSONObject d : doctors.values()) {
					if (d.getString("hospitalId").equals(h.getString("hospitalId")) && named(d, args.optString("docName"))) {
						list.put(h);
						break;
					}
				}
			}
			return success(new JSONObject().put("dataList", list));
		}
		case "departService/QueryDepartList": {
			JSONArray list = new JSONArray();
			for (JSONObject d : list(seed.getJSONArray("departs"))) {
				if (d.getString("hospitalId").equals(args.optString("hospitalId"))) {
					list.put(d);
				}
			}
			return success(new JSONObject().put("dataList", list));
		}
		case "schemeService/QuerySchemeList": {
			// Latest first: the screens read the list from its last entry, so the nearest session shows on top.
			List<JSONObject> latestFirst = new ArrayList<>(sessions.values());
			Collections.reverse(latestFirst);
			JSONArray list = new JSONArray();
			for (JSONObject s : latestFirst) {
				JSONObject d = doctors.get(s.getString("docHisId"));
				boolean wanted = d.getString("hospitalId").equals(args.optString("hospitalId"))
						&& (args.has("hisDepartmentId") ? d.getString("departId").equals(args.getString("hisDepartmentId")) : named(d, args.optString("docName")));
				if (wanted) {
					list.put(new JSONObject().put("docHisId", d.getString("docHisId")).put("docName", d.getString("docName"))
							.put("deptName", depart(d.getString("departId")).getString("deptName")).put("schemeId", s.getString("schemeId"))
							.put("date", s.getString("date")).put("img", String.valueOf(img(s))).put("resDate", s.getString("resDate"))
							.put("resTimeSign", String.valueOf(s.getInt("resTimeSign"))));
				}
			}
			return success(new JSONObject().put("dataList", list));
		}
		case "doctorService/QueryDoctorInfo": {
			JSONObject d = doctors.get(args.optString("docHisId"));
			if (d == null) {
				return failure("医生不存在");
			}
			JSONObject doctor = new JSONObject();
			for (String key : new String[] { "docHisId", "docName", "docDesc", "docTitle", "docEducation", "docSex" }) {
				doctor.put(key, d.getString(key));
			}
			JSONArray list = reviews.get(d.getString("docHisId"));
			return success(new JSONObject().put("doctor", doctor).put("reviewList", list.length() == 0 ? "1" : list));
		}
		case "feedBackService/QueryFeedBack":
			return success(new JSONObject().put("FeedBackList", feedback));
		case "sendService/GetTjxx": {
			int count = 0;
			for (JSONObject m : outbox) {
				count += args.optString("patientId").equals(m.optString("from")) ? 1 : 0;
			}
			return success(new JSONObject().put("count", String.valueOf(count)));
		}
		case "orderService/QueryOrderList":
			if (args.has("user")) {
				return orderList(args.getString("user"));
			}
			break;
		default:
			break;
		}
		if (patient == null) {
			return failure("请先登录");
		}
		switch (call) {
		case "numResourceService/QueryNumResourceList": {
			JSONArray list = new JSONArray();
			for (JSONObject n : numbers.values()) {
				if (n.getString("schemeId").equals(args.optString("schemeId")) && !n.getBoolean("taken")) {
					list.put(new JSONObject().put("numId", n.getString("numId")).put("resTime", n.getString("resTime")).put("resNumber", n.getString("resNumber")));
				}
			}
			return success(new JSONObject().put("dataList", list));
		}
		case "orderService/RegisterOrder": {
			JSONObject n = numbers.get(args.optString("numResourceId"));
			if (n == null || n.getBoolean("taken") || img(sessions.get(n.getString("schemeId"))) != 0) {
				return failure("该号已被预约，请选择其他序号");
			}
			n.put("taken", true);
			JSONObject s = sessions.get(n.getString("schemeId"));
			JSONObject d = doctors.get(s.getString("docHisId"));
			String orderId = String.format("O%06d", orders.size() + 1);
			String takeCode = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
			orders.put(orderId, new JSONObject().put("orderId", orderId).put("numId", n.getString("numId")).put("patientCard", patient.getString("patientCard"))
					.put("hospitalId", d.getString("hospitalId")).put("hospitalName", hospitals.get(d.getString("hospitalId")).getString("hospitalName"))
					.put("deptName", depart(d.getString("departId")).getString("deptName")).put("docName", d.getString("docName"))
					.put("orderDate", s.getString("resDate")).put("orderTimeSign", s.getInt("resTimeSign")).put("orderNumber", n.getString("resNumber"))
					.put("takeCode", takeCode).put("orderState", "0"));
			return success(new JSONObject().put("orderId", orderId).put("takeCode", takeCode));
		}
		case "orderService/QueryOrder": {
			JSONObject o = orders.get(args.optString("orderId"));
			if (o == null || !o.getString("patientCard").equals(patient.getString("patientCard"))) {
				return failure("订单不存在");
			}
			return success(new JSONObject().put("order", o));
		}
		case "orderService/CancelOrder": {
			JSONObject o = orders.get(args.optString("platOrderId"));
			if (o == null || !o.getString("patientCard").equals(patient.getString("patientCard"))) {
				return failure("订单不存在");
			}
			if (!o.getString("takeCode").equals(args.optString("takeCode"))) {
				return failure("取号密码错误");
			}
			LocalDateTime deadline = LocalDate.parse(o.getString("orderDate"), DAY).atTime(7, 0);
			if (!"0".equals(o.getString("orderState")) || !LocalDateTime.now().isBefore(deadline)) {
				return failure("该预约已不能取消");
			}
			o.put("orderState", "1");
			numbers.get(o.getString("numId")).put("taken", false);
			return success("取消预约成功");
		}
		case "orderService/QueryOrderList":
			return orderList(patient.getString("patientCard"));
		case "doctorService/SaveReview": {
			JSONArray list = reviews.get(args.optString("docId"));
			if (list == null) {
				return failure("医生不存在");
			}
			list.put(byPatient(patient).put("reviewContent", args.optString("reviewContent")));
			return success("点评成功，谢谢您的参与");
		}
		case "feedBackService/SaveFeedBack":
			feedback.put(byPatient(patient).put("feedBackContent", args.optString("feedBackContent")));
			return success("提交成功，感谢您的意见");
		case "sendService/SendAndroidMsg": {
			String to = args.optString("jsrdh");
			if (!to.matches(MOBILE)) {
				return failure("手机号码格式不正确：" + to);
			}
			outbox.add(new JSONObject().put("from", patient.getString("patientId")).put("to", to)
					.put("text", patient.getString("patientName") + "向您推荐预约挂号，可在手机上预约医院门诊"));
			return success("已发送到" + to);
		}
		default:
			return failure("未知的调用: " + call);
		}
	}

	private JSONObject signIn(JSONObject p) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, p.getString("patientCard"));
		JSONObject patient = new JSONObject();
		for (String key : new String[] { "patientId", "patientName", "patientCard", "patientMobile" }) {
			patient.put(key, p.getString(key));
		}
		return success(new JSONObject().put("token", token).put("patient", patient));
	}

	private JSONObject orderList(String card) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject o : orders.values()) {
			if (o.getString("patientCard").equals(card)) {
				list.put(o);
			}
		}
		return success(new JSONObject().put("datalist", list));
	}

	/** 0 bookable while a number is free, 1 full, or the session's own state (2 stopped, 3 paused). */
	private int img(JSONObject session) throws JSONException {
		if (session.getInt("state") != 0) {
			return session.getInt("state");
		}
		for (JSONObject n : numbers.values()) {
			if (n.getString("schemeId").equals(session.getString("schemeId")) && !n.getBoolean("taken")) {
				return 0;
			}
		}
		return 1;
	}

	private static boolean named(JSONObject doctor, String name) throws JSONException {
		return !name.isEmpty() && doctor.getString("docName").contains(name);
	}

	private JSONObject depart(String departId) throws JSONException {
		for (JSONObject d : list(seed.getJSONArray("departs"))) {
			if (d.getString("departId").equals(departId)) {
				return d;
			}
		}
		throw new JSONException("no depart " + departId);
	}

	private static JSONObject byPatient(JSONObject patient) throws JSONException {
		return new JSONObject().put("patientName", patient.getString("patientName")).put("patientCard", patient.getString("patientCard"))
				.put("operDate", LocalDate.now().toString());
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject success(Object data) throws JSONException {
		return new JSONObject().put("code", "0").put("message", "成功").put("data", data);
	}

	private static JSONObject failure(String reason) throws JSONException {
		return new JSONObject().put("code", "1").put("message", reason).put("data", reason);
	}
}
