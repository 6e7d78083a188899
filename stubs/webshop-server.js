// Stand-in for the shop's server (/retailer-peihu/v1), used to run and test the picking app here.
// It is written from what the app sends and reads; it is not the real server.
//
// Start:    node stubs/webshop-server.js --port 8080 [--seed stubs/seed.json] [--log]
//           prints one line "listening http://127.0.0.1:PORT" (--port 0 picks a free port) and binds
//           127.0.0.1 only. The app's server URL is that address (the app adds /retailer-peihu/v1).
// State:    in memory, loaded from the seed file; every request that changes something really changes
//           it for the life of the process. Node.js 20, no npm packages.
// Session:  a cookie (PEIHUSESSID). GET /signals sets it and hands out a one-time symbol; POST
//           /user-login (form) checks password == md5(symbol + md5(plain)) and answers with a new
//           cookie. Protected routes without a valid session answer HTTP 401
//           {respond:"failure", command:"warning_access_authorization"}.
// Envelope: {respond:"success"|"failure", command, explanation?, data?}; auth fields sit at the root.
//           Unknown routes answer 404, a known route with another method 405.
//
// Admin (no login; for tests and the README):
//   POST /__admin/orders  JSON body = one order in the seed's format (see stubs/seed.json "_about"),
//                         or no body: adds a new pending delivery order with the next number. Answers
//                         {respond:"success", data:<the order as a list row>}.
//                         curl -s -X POST http://127.0.0.1:8080/__admin/orders
//                         curl -s -X POST http://127.0.0.1:8080/__admin/orders -H 'Content-Type: application/json' \
//                              -d '{"modes":2,"lines":[{"sku":2005,"qty":2},{"sku":2009,"qty":1}]}'
//   POST /__admin/reset   reloads the seed file: drops every change and every session.
'use strict';

const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { URL } = require('url');

const BASE = '/retailer-peihu/v1';
const TZ = 'Europe/Budapest';
const COOKIE = 'PEIHUSESSID';
const SYMBOL_TTL_S = 300;
// -1 online payment pending, 1 pending confirmation, 2 confirmed, 3 picking, 4 ready (delivery/pickup),
// 9 in transit, 99 completed, -9 cancelled, -99 deleted (never listed unless asked for).
const STATUSES = [-1, 1, 2, 3, 4, 9, 99, -9];
const OPEN_STATUSES = [-1, 0, 1, 2, 3, 4, 9]; // a future reservation must be in one of these (Models.isFutureReservation)
const GROUPS = ['normal', 'future', 'all'];

// ---------------------------------------------------------------- arguments
function parseArgs(argv) {
  const out = { port: 8080, seed: path.join(__dirname, 'seed.json'), log: false };
  for (let i = 0; i < argv.length; i++) {
    if (argv[i] === '--port') out.port = Number(argv[++i]);
    else if (argv[i] === '--seed') out.seed = path.resolve(argv[++i]);
    else if (argv[i] === '--log') out.log = true;
    else throw new Error('unknown argument ' + argv[i]);
  }
  if (!Number.isInteger(out.port) || out.port < 0 || out.port > 65535) throw new Error('bad --port');
  return out;
}
const ARGS = parseArgs(process.argv.slice(2));

// ---------------------------------------------------------------- small helpers
const md5 = (text) => crypto.createHash('md5').update(String(text), 'utf8').digest('hex');
const nowS = () => Math.floor(Date.now() / 1000);
const money = (n) => Math.round(n * 100) / 100;

class HttpError extends Error {
  constructor(status, command, explanation) { super(explanation); this.status = status; this.command = command; }
}
// A success envelope; fields go to the root (auth answers) or under data (webshop answers).
const ok = (fields = {}) => ({ respond: 'success', command: 'success', ...fields });
// A failure answered with HTTP 200 (what AuthApi.loginError and ApiClient.ensureSuccess read).
const failure = (command, explanation) => ({ respond: 'failure', command, explanation });
const badParam = (explanation) => new HttpError(400, 'failed_to_validate_param', explanation);

// ---------------------------------------------------------------- Budapest calendar
const dayFormat = new Intl.DateTimeFormat('en-CA', { timeZone: TZ, year: 'numeric', month: '2-digit', day: '2-digit' });
const clockFormat = new Intl.DateTimeFormat('en-GB', { timeZone: TZ, hour: '2-digit', minute: '2-digit', second: '2-digit', hourCycle: 'h23' });
const budapestDate = (ms) => dayFormat.format(new Date(ms)); // YYYY-MM-DD
const budapestStamp = (ms) => budapestDate(ms) + ' ' + clockFormat.format(new Date(ms));
function addDays(date, days) {
  const [y, m, d] = date.split('-').map(Number);
  return new Date(Date.UTC(y, m - 1, d + days)).toISOString().slice(0, 10);
}
function budapestMidnightMs(date) {
  const [y, m, d] = date.split('-').map(Number);
  let guess = Date.UTC(y, m - 1, d);
  for (let i = 0; i < 2; i++) { // correct by the zone offset (twice covers a DST change)
    const [gy, gm, gd] = budapestDate(guess).split('-').map(Number);
    const [hh, mm, ss] = clockFormat.format(new Date(guess)).split(':').map(Number);
    const shownAsUtc = Date.UTC(gy, gm - 1, gd, hh, mm, ss);
    guess += Date.UTC(y, m - 1, d) - shownAsUtc;
  }
  return guess;
}
// The calendar fields WebshopApi.observeCalendar and mapOrder read (server_today + exact timezone).
function calendar() {
  const today = budapestDate(Date.now());
  return { server_today: today, timezone: TZ, next_day_at: Math.floor(budapestMidnightMs(addDays(today, 1)) / 1000) };
}
// Seed times: "-2h", "+30m", "-1d", "-45s" relative to now, or epoch seconds.
function seedTime(value, base) {
  if (value === undefined || value === null || value === '') return 0;
  if (typeof value === 'number') return value;
  const m = /^([+-]\d+(?:\.\d+)?)([smhd])$/.exec(String(value).trim());
  if (!m) throw badParam('bad time ' + value + ' (use -2h, +30m, -1d or epoch seconds)');
  return Math.round(base + Number(m[1]) * { s: 1, m: 60, h: 3600, d: 86400 }[m[2]]);
}
// Seed dates: "today", "+3d", "-1d" (Budapest days) or YYYY-MM-DD.
function seedDate(value, today) {
  if (!value || value === 'today') return today;
  const m = /^([+-]\d+)d$/.exec(String(value).trim());
  if (m) return addDays(today, Number(m[1]));
  if (/^\d{4}-\d{2}-\d{2}$/.test(value)) return value;
  throw badParam('bad date ' + value + ' (use today, +3d or YYYY-MM-DD)');
}

// ---------------------------------------------------------------- state (one object)
let S = null;

function loadState(seedFile) {
  const seed = JSON.parse(fs.readFileSync(seedFile, 'utf8'));
  const set = seed.settings || {};
  const st = {
    store: seed.store,
    settings: { currency_symbol: 'Ft', delivery_fee: 0, order_number_prefix: 'WS', ...set },
    accounts: new Map(), sessions: new Map(),
    categories: seed.categories || [], drivers: seed.drivers || [],
    goods: new Map(), customers: new Map(), orders: [],
    nextOrderId: set.first_order_id || 1001,
    nextOrderNumber: set.first_order_number || 10001,
    nextTid: set.first_line_tid || 50001,
    startedAt: nowS(), today: budapestDate(Date.now()),
  };
  for (const a of seed.accounts || []) st.accounts.set(a.account, { ...a, password_md5: md5(a.password) });
  for (const g of seed.goods || []) st.goods.set(Number(g.sku_id), g);
  for (const c of seed.customers || []) st.customers.set(Number(c.uid), c);
  const previous = S;
  S = st;
  try {
    for (const m of MODULES) if (m.load) m.load(seed, st);
    for (const o of seed.orders || []) addOrder(o);
    for (const b of seed.bulk || []) for (const o of bulkOrders(b)) addOrder(o);
  } catch (error) {
    S = previous; // a broken seed leaves the running state alone
    throw error;
  }
  return st;
}

function bulkOrders(b) {
  const cust = [...S.customers.keys()];
  const out = [];
  const start = seedTime(b.create_time_start || '-1h', S.startedAt);
  const step = seedTime(b.create_time_step || '-10m', 0);
  for (let i = 0; i < b.count; i++) {
    const per = b.lines_per_order[i % b.lines_per_order.length];
    const lines = [];
    for (let k = 0; k < per; k++) {
      const [sku, qty] = b.lines[(i * 3 + k) % b.lines.length];
      if (!lines.some((l) => l.sku === sku)) lines.push({ sku, qty });
    }
    out.push({
      status: b.status, modes: b.modes[i % b.modes.length],
      payment_ids: b.payment_ids[i % b.payment_ids.length],
      customer: cust[i % cust.length], create_time: start + i * step, lines,
    });
  }
  return out;
}

// Adds one order given in the seed's format; fills what is missing. Returns the stored order.
function addOrder(spec) {
  spec = spec || {};
  const status = spec.status === undefined ? 1 : Number(spec.status);
  const modes = spec.modes === undefined ? 1 : Number(spec.modes);
  if (![...STATUSES, 0, -99].includes(status)) throw badParam('unknown status ' + spec.status);
  if (modes !== 1 && modes !== 2) throw badParam('modes must be 1 (delivery) or 2 (pickup)');
  const customers = [...S.customers.values()];
  const customer = typeof spec.customer === 'object' && spec.customer
    ? spec.customer : S.customers.get(Number(spec.customer)) || customers[S.orders.length % customers.length];
  const created = seedTime(spec.create_time, S.startedAt) || nowS();
  const specLines = spec.lines && spec.lines.length ? spec.lines : defaultLines();
  for (const l of specLines) if (!S.goods.has(Number(l.sku))) throw badParam('unknown goods sku ' + l.sku);
  if (spec.order_id && S.orders.some((o) => o.order_id === Number(spec.order_id))) throw badParam('order_id exists: ' + spec.order_id);
  const picked = [4, 9, 99].includes(status);
  const order = {
    order_id: spec.order_id ? Number(spec.order_id) : S.nextOrderId++,
    order_number: spec.order_number || S.settings.order_number_prefix + S.nextOrderNumber++,
    status, modes,
    payment_ids: spec.payment_ids || [1],
    customer,
    create_time: created,
    modified_time: created,
    completed_at: status === 99 ? seedTime(spec.completed_at, S.startedAt) || nowS() : 0,
    planned_delivery_date: spec.planned_delivery_date ? seedDate(spec.planned_delivery_date, S.today) : budapestDate(created * 1000),
    remarks: spec.remarks || '',
    delivery_driver_id: spec.delivery_driver_id || 0,
    claimed_by: spec.claimed_by || 0,
    paid: spec.paid,
    lines: specLines.map((l) => newLine(l, picked)),
  };
  S.orders.push(order);
  return order;
}

function defaultLines() { // deterministic 2-3 lines from the catalogue for admin-made orders
  const goods = [...S.goods.values()];
  const n = S.orders.length;
  const count = 2 + (n % 2);
  const lines = [];
  for (let k = 0; k < count; k++) lines.push({ sku: goods[(n * 5 + k * 3) % goods.length].sku_id, qty: 1 + ((n + k) % 3) });
  return lines;
}

function newLine(l, picked) {
  const g = S.goods.get(Number(l.sku));
  const qty = Number(l.qty || 1);
  const line = {
    tid: S.nextTid++, sku_id: g.sku_id, qty, price: l.price !== undefined ? Number(l.price) : g.price,
    status: l.deleted ? -99 : 1,
    picked_qty: l.picked !== undefined ? Number(l.picked) : null,
    shortage_qty: Number(l.shortage || 0),
    weights: [],
  };
  if (g.measure) {
    const kgs = l.weights || (picked ? [money(qty * g.measure.unit_spec)] : []);
    line.weights = kgs.map((kg) => ({ tid: S.nextTid++, kg: Number(kg) }));
  } else if (line.picked_qty === null && picked && !l.deleted) {
    line.picked_qty = qty - line.shortage_qty;
  }
  return line;
}

// ---------------------------------------------------------------- order rules and views
const isFuture = (o) => o.modes === 1 && OPEN_STATUSES.includes(o.status) && o.planned_delivery_date > budapestDate(Date.now());
const inGroup = (o, group) => group === 'all' || (group === 'future') === isFuture(o);
const liveLines = (o) => o.lines.filter((l) => l.status !== -99);
const surcharge = (o) => (o.modes === 1 ? S.settings.delivery_fee : 0);
const goodsAmount = (o) => money(liveLines(o).reduce((sum, l) => sum + l.price * l.qty, 0));
const isPaid = (o) => (o.paid !== undefined ? !!o.paid
  : o.status === 99 || (o.status !== -1 && o.payment_ids.some((id) => id === 3 || id === 4)));
const accountById = (id) => [...S.accounts.values()].find((a) => a.user_id === Number(id));
const driverById = (id) => S.drivers.find((d) => d.driver_id === Number(id));

function lineRow(l) {
  const g = S.goods.get(l.sku_id);
  const row = {
    tid: l.tid, sku_id: g.sku_id, spu_id: g.spu_id, spu_title: g.name,
    bar_code: g.bar_code || '', bar_codes: g.bar_codes || [],
    purchase_number: l.qty, payment_price: l.price, tax_after_price: l.price,
    status: l.status, direct_category_id: g.category_id, pick_location: g.location || '',
  };
  if (g.measure) {
    Object.assign(row, { revise_type: 'metrological_revision', unit_symbol: g.measure.unit_symbol, unit_spec: g.measure.unit_spec });
    row.detail_list = l.weights.map((w) => ({ tid: w.tid, actual_value: w.kg, actual_value_unit: g.measure.unit_symbol }));
  }
  if (l.picked_qty !== null) row.picked_qty = l.picked_qty;
  if (l.shortage_qty) row.shortage_qty = l.shortage_qty;
  return row;
}

// One order in the shape WebshopApi.mapOrder reads (list rows, workbench recent, admin answers).
function orderRow(o) {
  const c = o.customer;
  const fee = surcharge(o);
  const total = money(goodsAmount(o) + fee);
  const lines = liveLines(o);
  const row = {
    order_id: o.order_id, order_number: o.order_number, uid: c.uid,
    store_id: S.store.store_id, store_name: S.store.store_name, permission_scope: 'store:' + S.store.store_id,
    status: o.status, modes: o.modes, payment_ids: o.payment_ids,
    currency_symbol: S.settings.currency_symbol,
    receivable_amount: total, tax_after_amount: total, payment_amount: isPaid(o) ? total : 0, refund_amount: 0,
    surcharge_amount: fee,
    customer_name: c.name, customer_email: c.email || '',
    remarks: o.remarks,
    planned_delivery_date: o.planned_delivery_date, requested_delivery_date: o.planned_delivery_date,
    is_future_reservation: isFuture(o),
    ...calendar(),
    create_time: o.create_time, modified_time: o.modified_time,
    goods_variety: lines.length, goods_totality: lines.reduce((sum, l) => sum + l.qty, 0),
    goods_list: o.lines.map(lineRow),
  };
  if (o.modes === 1) {
    Object.assign(row, { customer_phone: c.phone, zip_code: c.zip_code, city_name: c.city_name, street_name: c.street_name, house_number: c.house_number });
    row.trade_info = [{ trade_type: 2, mark_amount: fee, supplements: { sign: 'express', fee_name: 'Home delivery' } }];
  } else { // pickup: the app takes the phone only from the self-pickup trade
    row.trade_info = [{ trade_type: 2, mark_amount: 0, supplements: { sign: 'self_pickup', fee_name: 'Pickup in store', telephone: c.phone } }];
  }
  if (o.status === 99) row.completed_at = o.completed_at;
  if (o.claimed_by) {
    const a = accountById(o.claimed_by);
    Object.assign(row, { claimed_by: String(o.claimed_by), claimed_by_name: a ? a.user_name : '' });
  }
  const d = o.delivery_driver_id && driverById(o.delivery_driver_id);
  if (d) Object.assign(row, { delivery_driver_id: d.driver_id, delivery_driver_name: d.driver_name, delivery_driver_phone: d.driver_phone });
  return row;
}

// Counts as WebshopApi.parseCounts reads them: "S" (all modes), "S:1" delivery, "S:2" pickup.
function statusCounts(group) {
  const counts = {};
  for (const s of STATUSES) { counts[s] = 0; counts[s + ':1'] = 0; counts[s + ':2'] = 0; }
  for (const o of S.orders) {
    if (o.status === -99 || !inGroup(o, group)) continue;
    counts[o.status] = (counts[o.status] || 0) + 1;
    counts[o.status + ':' + o.modes] = (counts[o.status + ':' + o.modes] || 0) + 1;
  }
  return counts;
}
const futureCount = () => S.orders.filter(isFuture).length;

// ---------------------------------------------------------------- query helpers
function intParam(q, name, fallback, min, max) {
  const raw = q.get(name);
  if (raw === null || raw === '') return fallback;
  if (!/^-?\d+$/.test(raw)) throw badParam(name + ' must be an integer');
  const n = Number(raw);
  if (n < min || n > max) throw badParam(name + ' out of range');
  return n;
}
function groupParam(q) {
  const group = q.get('reservation_group') || 'normal';
  if (!GROUPS.includes(group)) throw badParam('reservation_group must be normal, future or all');
  return group;
}

// ---------------------------------------------------------------- handlers
// Each handler gets ctx {req, query (URLSearchParams), body, params, session, user, setCookie(sid)}
// and returns the envelope object (HTTP 200) or throws HttpError.

function signals(ctx) {
  const session = ctx.session || newSession();
  session.symbol = crypto.randomBytes(16).toString('hex');
  session.symbolAt = nowS();
  ctx.setCookie(session.sid);
  return ok({ symbol: session.symbol, timestamp: String(session.symbolAt) });
}

function login(ctx) {
  const account = String(ctx.body.account || '').trim();
  const password = String(ctx.body.password || '').trim().toLowerCase();
  const session = ctx.session;
  const symbol = session && session.symbol && nowS() - session.symbolAt <= SYMBOL_TTL_S ? session.symbol : '';
  if (session) session.symbol = ''; // a symbol is good for one attempt
  if (!account || !password) return failure('failed_to_validate_param', 'Account and password are required');
  if (!symbol) return failure('failed_to_validate_param', 'Login validation token missing or expired');
  if (ctx.body.timestamp && ctx.body.timestamp !== String(session.symbolAt)) {
    return failure('failed_to_validate_param', 'Login timestamp does not match the validation token');
  }
  const acc = S.accounts.get(account);
  if (!acc) return failure('user_is_not_exist', 'User does not exist');
  if (md5(symbol + acc.password_md5) !== password) return failure('user_account_validate_fail', 'Account or password is incorrect');
  if (Number(acc.state) !== 1) return failure('user_account_is_disable', 'Account is disabled');
  S.sessions.delete(session.sid);
  const fresh = newSession();
  Object.assign(fresh, { account: acc.account, deviceSign: ctx.body.device_sign || '', loginAt: nowS() });
  ctx.setCookie(fresh.sid);
  return ok({ command: 'login_success', user: userFields(acc) });
}

function userFields(acc) { // the keys AuthApi.buildUser reads (from the root or "user")
  return {
    user_id: acc.user_id, user_type: acc.user_type, user_account: acc.account,
    user_name: acc.user_name, another_name: acc.another_name || '', state: acc.state,
    retailer_id: S.store.retailer_id, store_id: S.store.store_id, warehouse_id: S.store.warehouse_id,
  };
}

function logout(ctx) {
  if (ctx.session) S.sessions.delete(ctx.session.sid);
  return ok({ command: 'logout_success' });
}

function orderList(ctx) {
  const q = ctx.query;
  const group = groupParam(q);
  const page = intParam(q, 'page', 1, 1, 100000);
  const limit = intParam(q, 'limit', 20, 1, 500);
  const status = q.has('status') && q.get('status') !== '' ? intParam(q, 'status', 0, -99, 99) : null;
  const modes = intParam(q, 'modes', 0, 0, 2);
  const search = (q.get('order_number') || '').trim().toLowerCase();
  let finish = null;
  if (q.get('finish_quantum')) {
    finish = q.get('finish_quantum').split(',').map(Number);
    if (finish.length !== 2 || finish.some((n) => !Number.isFinite(n))) throw badParam('finish_quantum must be "from,to"');
  }
  const rows = S.orders.filter((o) => (status === null ? o.status !== -99 : o.status === status)
    && inGroup(o, group)
    && (!modes || o.modes === modes)
    && (!search || o.order_number.toLowerCase().includes(search) || String(o.order_id) === search)
    && (!finish || (o.completed_at >= finish[0] && o.completed_at <= finish[1])));
  rows.sort(status === 99
    ? (a, b) => b.completed_at - a.completed_at || b.order_id - a.order_id
    : (a, b) => b.create_time - a.create_time || b.order_id - a.order_id);
  const list = rows.slice((page - 1) * limit, page * limit).map(orderRow);
  return ok({ data: { list, list_count: rows.length, page, limit, ...calendar() } });
}

function statusCountsRoute(ctx) {
  const group = groupParam(ctx.query);
  return ok({ data: {
    status_counts: statusCounts(group), future_reservation_count: futureCount(),
    reservation_group: group, as_of_time: budapestStamp(Date.now()), ...calendar(),
  } });
}

function workbench(ctx) {
  const group = groupParam(ctx.query);
  const limit = intParam(ctx.query, 'recent_limit', 8, 1, 50);
  const counts = statusCounts(group);
  const recent = S.orders.filter((o) => o.status !== -99 && inGroup(o, group))
    .sort((a, b) => b.create_time - a.create_time || b.order_id - a.order_id).slice(0, limit).map(orderRow);
  return ok({ data: {
    pending: counts[1], active: counts[2] + counts[3], completed: counts[99], cancelled: counts[-9],
    status_counts: counts, future_reservation_count: futureCount(), recent_orders: recent,
    reservation_group: group, permission_scope: 'store:' + S.store.store_id,
    as_of_time: budapestStamp(Date.now()), ...calendar(),
  } });
}

function adminAddOrder(ctx) {
  const spec = ctx.body || {};
  if (typeof spec !== 'object' || Array.isArray(spec)) throw badParam('body must be one JSON order object');
  const order = addOrder({ ...spec, create_time: spec.create_time || nowS() });
  return ok({ data: orderRow(order) });
}

function adminReset() {
  loadState(ARGS.seed);
  return ok({ data: { orders: S.orders.length } });
}

// ---------------------------------------------------------------- route modules
// Each file named in MODULES (stubs/<name>-routes.js) exports (kit) => ({ load(seed, state), routes }):
// load runs on every (re)load with the parsed seed and the fresh state object (keep module data
// in it); routes are [method, path, options, handler] rows joined to ROUTES below.
const KIT = { ok, failure, HttpError, badParam, nowS, md5, money, budapestDate, orderRow, lineRow, state: () => S };
const MODULES = ['catalog-routes.js', 'dispatch-routes.js'].map((file) => require(path.join(__dirname, file))(KIT));

// ---------------------------------------------------------------- router table
// [method, path (":name" = one path segment), options, handler]; paths without a leading "/__"
// live under BASE. auth: false = no session needed; admin routes never need one.
const ROUTES = [
  ['GET', '/signals', { auth: false }, signals],
  ['POST', '/user-login', { auth: false }, login],
  ['GET', '/user-login-out', { auth: false }, logout],
  ['GET', '/webshop/order/list', {}, orderList],
  ['GET', '/webshop/order/workbench-summary', {}, workbench],
  ['GET', '/webshop/order/status-counts', {}, statusCountsRoute],
  ['POST', '/__admin/orders', { auth: false }, adminAddOrder],
  ['POST', '/__admin/reset', { auth: false }, adminReset],
  ...MODULES.flatMap((m) => m.routes),
].map(([method, route, options, handler]) => {
  const full = route.startsWith('/__') ? route : BASE + route;
  const names = [];
  const source = full.replace(/[.*+?^${}()|[\]\\]/g, '\\$&').replace(/:(\w+)/g, (_, n) => { names.push(n); return '([^/]+)'; });
  return { method, regex: new RegExp('^' + source + '$'), names, auth: options.auth !== false, handler };
});

// ---------------------------------------------------------------- sessions and http plumbing
function newSession() {
  const session = { sid: crypto.randomBytes(18).toString('hex'), account: '', symbol: '', symbolAt: 0 };
  S.sessions.set(session.sid, session);
  return session;
}

function readCookies(header) {
  const out = {};
  for (const part of String(header || '').split(';')) {
    const at = part.indexOf('=');
    if (at > 0) out[part.slice(0, at).trim()] = part.slice(at + 1).trim();
  }
  return out;
}

function parseBody(req, text) {
  if (!text) return {};
  const type = String(req.headers['content-type'] || '').toLowerCase();
  if (type.includes('application/x-www-form-urlencoded')) return Object.fromEntries(new URLSearchParams(text));
  try { return JSON.parse(text); } catch (e) { throw badParam('body is not valid JSON'); }
}

function send(res, status, body, cookieSid) {
  const text = JSON.stringify(body);
  const headers = { 'Content-Type': 'application/json;charset=UTF-8', 'Content-Length': Buffer.byteLength(text), 'Cache-Control': 'no-store' };
  if (cookieSid) headers['Set-Cookie'] = `${COOKIE}=${cookieSid}; Path=/; HttpOnly; SameSite=Lax`;
  res.writeHead(status, headers);
  res.end(text);
}

function handle(req, res, text) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const pathname = url.pathname.replace(/\/+$/, '') || '/';
  let cookieSid = '';
  try {
    const matches = ROUTES.filter((r) => r.regex.test(pathname));
    if (!matches.length) throw new HttpError(404, 'route_not_found', 'route not found: ' + pathname);
    const route = matches.find((r) => r.method === req.method);
    if (!route) throw new HttpError(405, 'method_not_allowed', 'method not allowed: ' + req.method);
    const session = S.sessions.get(readCookies(req.headers.cookie)[COOKIE]) || null;
    const user = session && session.account ? S.accounts.get(session.account) : null;
    if (route.auth) {
      if (!user) throw new HttpError(401, 'warning_access_authorization', 'Login expired, please log in again');
      if (String(user.user_type).toLowerCase().replace(/_/g, '') !== 'peihu') {
        throw new HttpError(403, 'warning_access_denied', 'This account may not use the picking endpoints');
      }
    }
    const values = route.regex.exec(pathname).slice(1);
    const ctx = {
      req, query: url.searchParams, body: parseBody(req, text), session, user,
      params: Object.fromEntries(route.names.map((n, i) => [n, decodeURIComponent(values[i])])),
      setCookie: (sid) => { cookieSid = sid; },
    };
    send(res, 200, route.handler(ctx), cookieSid);
  } catch (error) {
    if (!(error instanceof HttpError)) {
      console.error(error);
      error = new HttpError(500, 'server_error', String(error.message || error));
    }
    send(res, error.status, failure(error.command, error.message), cookieSid);
  }
  if (ARGS.log) console.error(`${req.method} ${req.url} -> ${res.statusCode}`);
}

loadState(ARGS.seed);
const server = http.createServer((req, res) => {
  const chunks = [];
  let size = 0;
  req.on('data', (chunk) => {
    size += chunk.length;
    if (size > 2 * 1024 * 1024) { send(res, 413, failure('body_too_large', 'body too large')); req.destroy(); } else chunks.push(chunk);
  });
  req.on('end', () => { if (!res.writableEnded) handle(req, res, Buffer.concat(chunks).toString('utf8')); });
  req.on('error', () => {});
});
server.on('error', (error) => { console.error('webshop-server: ' + error.message); process.exit(1); });
server.listen(ARGS.port, '127.0.0.1', () => {
  console.log(`listening http://127.0.0.1:${server.address().port}`);
});
