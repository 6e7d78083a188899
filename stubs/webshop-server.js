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
//   POST /__admin/drop-next-reply  [{"path":"<substring>"}]: the next write (not GET) whose path holds the
//                         substring (any write without one) is applied, then its socket is destroyed
//                         unanswered, so the app sees an unknown outcome and retries with the same key.
//   GET  /__images/{sku}.png  the goods picture (image_url of each line; no login).
//
// Orders (WebshopApi): GET /webshop/order/details/{id} answers the order with its workflow document
// (order_revision "pw1:<sha256>", allowed_actions, capabilities, notes, review, money, lines); with
// ?pending_request_key=K it answers the add-goods receipt of K instead. Writes carry request_key /
// idempotency_key (the same key again answers the first result, another body under it
// PickingIdempotencyConflict) and, where the app sends them, expected_status, order_revision,
// line_revision and notes_digest; a stale one is refused. Refusals are HTTP 200 {respond:"failure",
// command:CODE, explanation:<I18n key>} (what WorkflowWriteJournal.knownRejection takes as definite).
// Answers of writes carry data.workflow (the new document) for WebshopApi.updateOrderFromWrite.
//   POST workflow/{id} {action, ...}: confirm 1->2 (-1 if online and unpaid), start 2->3 (claims),
//        ready 3->4 (after review), dispatch 4->9 (delivery_driver_id, planned_delivery_date),
//        complete 4|9->99 (payment_modes, payment_amount), ack_notes {stage}, save_draft {lines},
//        review {lines} (every line done), return_to_pending {reason} 3|4->2, 2->1,
//        manual_status {target_status, manual_confirmed}. An order with notes starts and dispatches
//        only after ack_notes of stage start / handoff. Customer mails: data.notification.
//   POST unlock (form) 3->previous status; goods-revise {tid, purchase_number}; goods-delete and
//        goods-restore (form {tid}); add-goods (answers the committed receipt); PUT goods-detail/add
//        {gl_tid, actual_value, actual_value_unit}; DELETE goods-detail/delete/{tid}?gl_tid=..;
//        POST|GET picking-commit/{id} (a whole local picking; GET ?request_key= reads its result);
//        modes-switch/{id} {target_modes, notify_mail}; payment-switch/{id} {target_payment_id,
//        notify_mail}; GET payment-options/{id}; client-block/{id}; delivery-schedule/{id};
//        goods-category-revise {sku_id, category_id} (the goods' category).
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
    epoch: crypto.randomBytes(8).toString('hex'), // salts revisions, so a reset never repeats one
    receipts: new Map(), nextTradeTid: 80001, nextReceipt: 90001, dropNext: null,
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
  const planned = spec.planned_delivery_date ? seedDate(spec.planned_delivery_date, S.today) : budapestDate(created * 1000);
  const order = {
    order_id: spec.order_id ? Number(spec.order_id) : S.nextOrderId++,
    order_number: spec.order_number || S.settings.order_number_prefix + S.nextOrderNumber++,
    status, modes,
    payment_ids: spec.payment_ids || [1],
    customer,
    create_time: created,
    modified_time: created,
    completed_at: status === 99 ? seedTime(spec.completed_at, S.startedAt) || nowS() : 0,
    planned_delivery_date: planned, requested_delivery_date: planned,
    remarks: spec.remarks || '', delivery_note: spec.delivery_note || '', internal_note: spec.internal_note || '',
    delivery_driver_id: spec.delivery_driver_id || 0, delivery_delay_reason: '', delivery_delay_remarks: '',
    claimed_by: spec.claimed_by || 0, locked_previous_status: spec.claimed_by ? 2 : 0,
    local_batch: !!spec.local_batch, reviewed: picked || !!spec.reviewed, reviewed_revision: '',
    rev: 1, trade_tid: S.nextTradeTid++, acks: [], mails: [], blocks: [], returns: [],
    lines: specLines.map((l) => newLine(l, picked)),
  };
  const paid = spec.paid !== undefined ? !!spec.paid
    : status === 99 || (status !== -1 && order.payment_ids.some((id) => id === 3 || id === 4));
  order.paid_amount = paid ? receivable(order) : 0;
  if (order.reviewed) order.reviewed_revision = orderRevision(order);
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

// A line: qty is the current purchase_number, orig_qty the first one (a shortage lowers qty), picked
// the picked count (null = not yet), weights the measured portions {tid, value, unit}; l.added marks
// a line the picker added (its weight line needs one portion, not qty).
function newLine(l, picked) {
  const g = S.goods.get(Number(l.sku));
  const m = g.measure;
  const qty = Number(l.qty || 1);
  const line = {
    tid: S.nextTid++, sku_id: g.sku_id, qty: qty - Number(l.shortage || 0), orig_qty: qty,
    price: l.price !== undefined ? Number(l.price) : g.price, status: l.deleted ? -99 : 1,
    picked: l.picked !== undefined ? Number(l.picked) : null, weights: [], rev: 1, complete: !!l.complete || picked,
  };
  if (m) {
    Object.assign(line, { picked: null, unit_spec: Number(l.unit_spec || m.unit_spec), portions: l.added ? 1 : qty });
    const values = l.weights || (!picked ? [] : m.mode === 'portions' ? Array(qty).fill(line.unit_spec) : [money3(qty * line.unit_spec)]);
    line.weights = values.map((v) => ({ tid: S.nextTid++, value: Number(v), unit: m.unit_symbol }));
  } else if (line.picked === null && picked && !l.deleted) {
    line.picked = line.qty;
  }
  return line;
}

// ---------------------------------------------------------------- order rules and views
const isFuture = (o) => o.modes === 1 && OPEN_STATUSES.includes(o.status) && o.requested_delivery_date > budapestDate(Date.now());
const inGroup = (o, group) => group === 'all' || (group === 'future') === isFuture(o);
const liveLines = (o) => o.lines.filter((l) => l.status !== -99);
const surcharge = (o) => (o.modes === 1 ? S.settings.delivery_fee : 0);
const money3 = (n) => Math.round(n * 1000) / 1000;
const UNITS = { kg: ['mass', 1], g: ['mass', 1000], l: ['volume', 1], ml: ['volume', 1000], m: ['length', 1], cm: ['length', 100] };
const measureOf = (l) => S.goods.get(l.sku_id).measure;
const totalMode = (l) => measureOf(l).mode !== 'portions';
const weighed = (l) => money3(l.weights.reduce((sum, w) => sum + w.value / UNITS[w.unit][1], 0));
const lineAmount = (l) => money(l.price * (!measureOf(l) ? l.qty : l.weights.length ? weighed(l) : l.qty * l.unit_spec));
const goodsAmount = (o) => money(liveLines(o).reduce((sum, l) => sum + lineAmount(l), 0));
const receivable = (o) => money(goodsAmount(o) + surcharge(o));
const balance = (o) => money(receivable(o) - o.paid_amount);
const accountById = (id) => [...S.accounts.values()].find((a) => a.user_id === Number(id));
const driverById = (id) => S.drivers.find((d) => d.driver_id === Number(id));
// A line is done when its count is picked, or its measurement finished (explicit_total) or all its
// portions weighed; picked_quantity of a weight line follows the same rule.
function lineDone(l) {
  if (!measureOf(l)) return (l.picked || 0) >= l.qty;
  return totalMode(l) ? l.complete : l.weights.length >= l.portions;
}
const pickedQuantity = (l) => (!measureOf(l) ? l.picked : totalMode(l) ? (l.complete ? l.qty : 0) : l.weights.length);
function progress(o) { // as Models.Order.progress: count lines by pieces, weight lines as one each
  let total = 0, done = 0;
  for (const l of liveLines(o)) {
    const m = measureOf(l);
    total += m ? 1 : l.qty;
    done += m ? (lineDone(l) ? 1 : 0) : Math.min(l.qty, l.picked || 0);
  }
  return total ? Math.round((done / total) * 100) : 0;
}
function categoryPath(id) { // root first, as mapItem reads category_path
  const out = [];
  for (let c = S.categories.find((x) => x.category_id === id); c && out.length < 10; c = S.categories.find((x) => x.category_id === c.parent_id)) {
    out.unshift({ category_id: c.category_id, parent_id: c.parent_id, name: c.category_name });
  }
  return out.map((c, i) => ({ ...c, level: i + 1 }));
}
// Revisions: "pw1:" + 64 hex digits (what detailReadbackProblem and committedAddLine accept). The order's
// moves on every workflow or line write (rev); the delivery schedule and goods categories are not part
// of it (the app sends those without preconditions and does not take up their answer).
const sha256 = (text) => crypto.createHash('sha256').update(String(text), 'utf8').digest('hex');
const typed = (text) => 'pw1:' + sha256(text);
const orderRevision = (o) => typed([S.epoch, 'order', o.order_id, o.rev].join(':'));
const lineRevision = (l) => typed([S.epoch, 'line', l.tid, l.rev].join(':'));
const notesDigest = (o) => typed(JSON.stringify([o.remarks, o.delivery_note, o.internal_note]));
const hasNotes = (o) => !!(o.remarks || o.delivery_note || o.internal_note);
let PUBLIC = 'http://127.0.0.1'; // this server as the app reached it (for image_url)

function lineRow(o, l) {
  const g = S.goods.get(l.sku_id);
  const m = g.measure;
  const row = {
    tid: l.tid, order_id: o.order_id, sku_id: g.sku_id, spu_id: g.spu_id, spu_title: g.name,
    bar_code: g.bar_code || '', bar_codes: g.bar_codes || [], image_url: `${PUBLIC}/__images/${g.sku_id}.png`,
    purchase_number: l.qty, payment_price: l.price, tax_after_price: l.price,
    status: l.status, line_revision: lineRevision(l),
    direct_category_id: g.category_id, category_path: categoryPath(g.category_id), pick_location: g.location || '',
    detail_list: l.weights.map((w) => ({ tid: w.tid, order_id: o.order_id, gl_tid: l.tid, actual_value: w.value, actual_value_unit: w.unit })),
    actual_record_count: l.weights.length,
  };
  if (m) {
    Object.assign(row, { revise_type: 'metrological_revision', unit_symbol: m.unit_symbol, unit_spec: l.unit_spec, unit_value: '1', actual_value_unit: m.unit_symbol });
    if (l.weights.length) row.actual_total_amount = lineAmount(l);
  } else { // a weight line's portions are no counted quantity (the app counts the line as one)
    row.original_order_qty = l.orig_qty;
    if (l.picked !== null) row.picked_qty = l.picked;
  }
  if (l.qty < l.orig_qty) Object.assign(row, { shortage_qty: l.orig_qty - l.qty, partial_shortage_qty: l.orig_qty - l.qty });
  if (l.qty > l.orig_qty) row.overpick_qty = l.qty - l.orig_qty;
  return row;
}

// One order in the shape WebshopApi.mapOrder reads (list rows, workbench recent, admin answers).
function orderRow(o) {
  const c = o.customer;
  const fee = surcharge(o);
  const total = receivable(o);
  const lines = liveLines(o);
  const row = {
    order_id: o.order_id, order_number: o.order_number, uid: c.uid,
    store_id: S.store.store_id, store_name: S.store.store_name, permission_scope: 'store:' + S.store.store_id,
    status: o.status, modes: o.modes, payment_ids: o.payment_ids,
    currency_symbol: S.settings.currency_symbol,
    receivable_amount: total, tax_after_amount: total, payment_amount: o.paid_amount, refund_amount: 0,
    surcharge_amount: fee,
    customer_name: c.name, customer_email: c.email || '',
    remarks: o.remarks,
    planned_delivery_date: o.planned_delivery_date, requested_delivery_date: o.requested_delivery_date,
    is_future_reservation: isFuture(o),
    ...calendar(),
    create_time: o.create_time, modified_time: o.modified_time,
    goods_variety: lines.length, goods_totality: lines.reduce((sum, l) => sum + l.qty, 0),
    goods_list: o.lines.map((l) => lineRow(o, l)),
  };
  const trade = { tid: o.trade_tid, order_id: o.order_id, trade_type: 2, mark_amount: fee };
  if (o.modes === 1) {
    Object.assign(row, { customer_phone: c.phone, zip_code: c.zip_code, city_name: c.city_name, street_name: c.street_name, house_number: c.house_number });
    row.trade_info = [{ ...trade, supplements: { sign: 'express', fee_name: 'Home delivery' } }];
  } else { // pickup: the app takes the phone only from the self-pickup trade
    row.trade_info = [{ ...trade, supplements: { sign: 'self_pickup', fee_name: 'Pickup in store', telephone: c.phone } }];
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

// ---------------------------------------------------------------- the order detail and its workflow
// Why the goods of an order may not change now ('' = they may), in ShortageError's reason words.
function goodsLock(o, user) {
  if (isFuture(o)) return 'future';
  if (![1, 2, 3].includes(o.status)) return o.status === 99 ? 'finished' : 'status';
  return o.status === 3 && o.claimed_by && o.claimed_by !== user.user_id ? 'status_or_lock' : '';
}
const mine = (o, user) => !o.claimed_by || o.claimed_by === user.user_id;
function manualTargets(o, user) {
  if (![1, 2, 3, 4, 9].includes(o.status) || isFuture(o) || (o.status === 3 && !mine(o, user))) return [];
  return [2, 3, 4, 9, 99].filter((t) => t !== o.status && !(t === 9 && o.modes === 2));
}
// The action names of WorkflowPolicy.actionForTarget plus the picking ones, as they apply now.
function allowedActions(o, user) {
  const s = o.status;
  const out = [];
  if ([-1, 99, -9, -99].includes(s)) return out;
  if (hasNotes(o)) out.push('ack_notes');
  if (s === 1) out.push('confirm');
  if (s === 2 || s === 4 || (s === 3 && mine(o, user))) out.push('return_to_pending');
  if (isFuture(o)) return out; // read only until due (WorkflowPolicy.reservationBlocksAction)
  if (s === 2) out.push('start');
  if (s === 3 && mine(o, user)) out.push('save_draft', 'review', ...(o.reviewed ? ['ready'] : []));
  if (s === 4) out.push(o.modes === 1 ? 'dispatch' : 'complete');
  if (s === 9) out.push('complete');
  if (manualTargets(o, user).length) out.push('manual_status');
  return out;
}
const acked = (o, user, stage) => o.acks.some((a) => a.actor_id === user.user_id && a.stage === stage && a.digest === notesDigest(o));

function workflowLine(l) {
  const m = measureOf(l);
  const row = {
    line_tid: l.tid, sku_id: l.sku_id, purchase_number: l.qty, line_revision: lineRevision(l),
    quantity_kind: m ? 'measure' : 'count', picked_quantity: pickedQuantity(l),
    shortage_quantity: Math.max(0, l.orig_qty - l.qty), portion_count: l.weights.length, measurement_complete: !!m && lineDone(l),
  };
  if (m) {
    Object.assign(row, {
      actual_value_unit: m.unit_symbol, unit_value: '1', completion_mode: totalMode(l) ? 'explicit_total' : 'portions',
      required_portions: totalMode(l) ? 0 : l.portions, requested_value_total: money3(l.qty * l.unit_spec),
    });
  }
  return row;
}

// What applyWorkflowDocument, detailReadbackProblem and ShortagePreflight read, for this user.
function workflowDoc(o, user) {
  const lock = goodsLock(o, user);
  const digest = notesDigest(o);
  return {
    order_id: o.order_id, store_id: S.store.store_id, status: o.status, modes: o.modes, order_revision: orderRevision(o),
    allowed_actions: allowedActions(o, user), manual_status_targets: manualTargets(o, user),
    manual_status_reasons: balance(o) > 0 ? { 99: 'balance_due' } : {},
    capabilities: { edit_items: !lock, edit_weights: !lock, measurement_total_completion: true, local_batch_commit: o.local_batch },
    goods_editable: !lock, goods_edit_reason: lock,
    notes: {
      customer: o.remarks, delivery: o.delivery_note, internal: o.internal_note, digest,
      acknowledged_stages: [...new Set(o.acks.filter((a) => a.actor_id === user.user_id && a.digest === digest).map((a) => a.stage))],
    },
    review: { complete: o.reviewed, progress_percent: o.reviewed ? 100 : progress(o), reviewed_revision: o.reviewed ? o.reviewed_revision : '' },
    money: { receivable_amount: receivable(o), payment_amount: o.paid_amount, refund_amount: 0, balance_amount: balance(o) },
    requested_delivery_date: o.requested_delivery_date, is_future_reservation: isFuture(o), ...calendar(),
    lines: liveLines(o).map(workflowLine),
  };
}

function detailRow(o, user) { // the flat fields the workflow document does not carry, and the document
  return Object.assign(orderRow(o), {
    picking_details_available: true, delivery_delay_reason: o.delivery_delay_reason, delivery_delay_remarks: o.delivery_delay_remarks,
    workflow: workflowDoc(o, user),
  });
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

// ---------------------------------------------------------------- order reads and writes
// A business refusal: HTTP 200 {respond:"failure", command, explanation} (explanation: an I18n key).
const refuse = (command, explanation = command) => new HttpError(200, command, explanation);
function needOrder(id) {
  const o = S.orders.find((x) => x.order_id === Number(id) && x.status !== -99);
  if (!o) throw refuse('order_missing');
  return o;
}
const canonical = (v) => (Array.isArray(v) ? '[' + v.map(canonical).join(',') + ']'
  : v && typeof v === 'object' ? '{' + Object.keys(v).sort().map((k) => JSON.stringify(k) + ':' + canonical(v[k])).join(',') + '}'
    : JSON.stringify(v));
const bump = (o) => { o.rev++; o.modified_time = nowS(); };
const touchLine = (o, l) => { l.rev++; o.reviewed = false; };
const markReviewed = (o) => { o.reviewed = true; o.reviewed_revision = orderRevision(o); };
// Runs fn on o as one write: a refusal leaves the order as it was.
function write(o, fn) {
  const saved = structuredClone(o);
  try { return fn(); } catch (error) { for (const k of Object.keys(o)) delete o[k]; Object.assign(o, saved); throw error; }
}
// A keyed write: the same key with the same method, path and body answers the first result again.
function once(ctx, key, body, o, fn) {
  if (typeof key !== 'string' || !/^[\x20-\x7e]{8,128}$/.test(key)) throw refuse('PickingInputInvalid');
  const print = `${ctx.req.method} ${ctx.path} ${canonical(body)}`;
  const seen = S.receipts.get(key);
  if (seen) {
    if (seen.print !== print) throw refuse('PickingIdempotencyConflict');
    return seen.reply;
  }
  const answer = write(o, fn);
  S.receipts.set(key, { print, reply: answer, order_id: o.order_id });
  return answer;
}
// The preconditions of a contract write, checked where the app sends them.
function guard(o, b) {
  if ((b.expected_status !== undefined && Number(b.expected_status) !== o.status)
      || (b.order_revision !== undefined && b.order_revision !== orderRevision(o))) throw refuse('PickingOrderStale');
  if (b.notes_digest !== undefined && b.notes_digest !== notesDigest(o)) throw refuse('PickingNotesChanged', 'write_needs_refresh');
}
function liveLine(o, tid, revision) {
  const l = o.lines.find((x) => x.tid === Number(tid) && x.status !== -99);
  if (!l || revision !== lineRevision(l)) throw refuse('PickingLineStale');
  return l;
}
const reply = (o, user, fields) => ok({ data: { order_id: o.order_id, ...fields, order_revision: orderRevision(o), workflow: workflowDoc(o, user) } });
function needAck(o, user, stage) {
  if (hasNotes(o) && !acked(o, user, stage)) throw refuse('PickingNotesUnacknowledged', 'batchNotesNeedReview');
}
const needDone = (o) => { if (!liveLines(o).length || !liveLines(o).every(lineDone)) throw refuse('PickingReviewIncomplete'); };
function dateParam(value) {
  const d = String(value || '');
  if (!/^\d{4}-\d{2}-\d{2}$/.test(d) || new Date(d + 'T00:00:00Z').toISOString().slice(0, 10) !== d || d < budapestDate(Date.now())) throw refuse('PickingInputInvalid');
  return d;
}
// A customer mail, recorded on the order; the notification object WebshopApi.deliveryNotification reads.
function mail(o, subject, requested) {
  const note = (status, reason = '') => ({ requested, status, email_sent: status === 'sent', email_skipped: status !== 'sent', failure_reason: reason });
  if (!requested) return note('not_requested');
  if (!o.customer.email) return note('not_sent', 'customer_email_missing');
  if (o.mails.some((m) => m.subject === subject)) return note('already_sent', 'mail_already_dispatched');
  o.mails.push({ to: o.customer.email, subject, at: nowS() });
  return note('sent');
}
const STATUS_WORDS = { '-1': 'awaits your online payment', 2: 'is confirmed', 3: 'is being picked', 4: 'is ready', 9: 'is on its way', 99: 'is completed' };
function moveTo(o, status, user) {
  const forward = status === -1 || status > o.status;
  if (status === 3) Object.assign(o, { claimed_by: user.user_id, locked_previous_status: o.status });
  if (status < 3) o.claimed_by = 0;
  if (status < o.status && status <= 3) o.reviewed = false; // picked again: review again
  if (status === 99) o.completed_at = nowS();
  o.status = status;
  const silent = !forward || status === 3 || (status === 4 && o.modes === 1); // the customer hears of steps they wait for
  return { notification: mail(o, `Order ${o.order_number} ${STATUS_WORDS[status]}`, !silent) };
}
function assignDriver(o, b, required) {
  if (o.modes !== 1) throw refuse('PickingActionNotAllowed');
  const id = Number(b.delivery_driver_id || 0);
  const d = id && driverById(id);
  if (id && (!d || Number(d.enabled) !== 1)) throw refuse('delivery_driver_unavailable');
  if (d) o.delivery_driver_id = id;
  if (b.planned_delivery_date) o.planned_delivery_date = dateParam(b.planned_delivery_date);
  if (required && !o.delivery_driver_id) throw refuse('delivery_driver_required');
}
// save_draft / review lines: {line_tid, line_revision, picked_quantity, measurement_complete?}.
function applyLines(o, lines) {
  if (!Array.isArray(lines)) throw refuse('PickingInputInvalid');
  const seen = new Set();
  for (const x of lines) {
    const l = liveLine(o, x.line_tid, x.line_revision);
    if (seen.has(l.tid)) throw refuse('PickingInputInvalid');
    seen.add(l.tid);
    const before = JSON.stringify([l.picked, l.complete]);
    if (!measureOf(l)) {
      const p = x.picked_quantity;
      if (p !== null && (!Number.isInteger(p) || p < 0 || p > l.qty)) throw refuse('PickingInputInvalid');
      l.picked = p;
    } else if (totalMode(l) && typeof x.measurement_complete === 'boolean') {
      if (x.measurement_complete && !l.weights.length) throw refuse('PickingReviewIncomplete');
      l.complete = x.measurement_complete;
    } // a portions line counts its weights
    if (JSON.stringify([l.picked, l.complete]) !== before) touchLine(o, l);
  }
}
const STAGES = ['start', 'review', 'handoff', 'manual_status'];
const ACTIONS = {
  confirm: (o, b, u) => moveTo(o, o.payment_ids.some((id) => id === 3 || id === 4) && !o.paid_amount ? -1 : 2, u),
  start: (o, b, u) => { needAck(o, u, 'start'); return moveTo(o, 3, u); },
  ready: (o, b, u) => moveTo(o, 4, u),
  dispatch: (o, b, u) => { needAck(o, u, 'handoff'); assignDriver(o, b, true); return moveTo(o, 9, u); },
  complete: (o, b, u) => {
    const amount = String(b.payment_amount);
    if (!Number.isInteger(b.payment_modes) || b.payment_modes < 0 || b.payment_modes > 3 || !/^\d+(\.\d+)?$/.test(amount)) throw refuse('PickingInputInvalid');
    o.paid_amount = Math.max(o.paid_amount, money(Number(amount)));
    if (balance(o) > 0) throw refuse('balance_due');
    return moveTo(o, 99, u);
  },
  ack_notes: (o, b, u) => {
    if (!STAGES.includes(b.stage)) throw refuse('PickingInputInvalid');
    if (!acked(o, u, b.stage)) o.acks.push({ actor_id: u.user_id, stage: b.stage, digest: notesDigest(o), at: nowS() });
  },
  save_draft: (o, b) => { applyLines(o, b.lines); },
  review: (o, b) => { applyLines(o, b.lines); needDone(o); },
  return_to_pending: (o, b, u) => {
    const reason = String(b.reason || '').trim();
    if (!reason || [...reason].length > 1000) throw refuse(reason ? 'PickingReturnReasonTooLong' : 'PickingReturnReasonRequired');
    o.returns.push({ reason, user_id: u.user_id, from: o.status, at: nowS() });
    return moveTo(o, o.status === 2 ? 1 : 2, u);
  },
  manual_status: (o, b, u) => {
    const target = b.target_status;
    if (b.manual_confirmed !== true || !manualTargets(o, u).includes(target)) throw refuse('PickingActionNotAllowed');
    if (target === 99 && balance(o) > 0) throw refuse('balance_due');
    if (target === 9) assignDriver(o, b, true);
    return moveTo(o, target, u);
  },
};

function orderDetail(ctx) {
  const o = needOrder(ctx.params.id);
  const key = ctx.query.get('pending_request_key');
  if (!key) return ok({ data: detailRow(o, ctx.user) });
  // The receipt of an add-goods write (WorkflowWriteJournal.committedAddLine), or why there is none.
  const r = S.receipts.get(key);
  if (!r || r.order_id !== o.order_id || !r.print.startsWith(`POST ${BASE}/webshop/order/add-goods `)) {
    return ok({ data: { order_id: o.order_id, request_key: key, outcome: 'absent', reason: 'receipt_not_found' } });
  }
  const { workflow, ...receipt } = r.reply.data;
  return ok({ data: receipt });
}

function workflowWrite(ctx) {
  const o = needOrder(ctx.params.id);
  const b = ctx.body;
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    if (!allowedActions(o, ctx.user).includes(b.action)) throw refuse(isFuture(o) ? 'DeliveryReservationNotDue' : 'PickingActionNotAllowed');
    const extra = ACTIONS[b.action](o, b, ctx.user) || {};
    bump(o);
    if (b.action === 'review') markReviewed(o);
    return reply(o, ctx.user, { action: b.action, ...extra });
  });
}

// POST unlock (form): stop picking; the order goes back to the status it was started from.
function unlock(ctx) {
  const b = ctx.body;
  const o = needOrder(b.order_id);
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    if (o.status === 3) {
      if (!mine(o, ctx.user)) throw refuse('PickingActionNotAllowed');
      moveTo(o, [1, 2].includes(o.locked_previous_status) ? o.locked_previous_status : 2, ctx.user);
      bump(o);
    }
    return reply(o, ctx.user, {});
  });
}

// Line writes: goods-revise, goods-delete, goods-restore, weights; fn changes the order and answers fields.
function lineWrite(ctx, b, weights, fn) {
  const o = needOrder(b.order_id);
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    const lock = goodsLock(o, ctx.user);
    if (lock) throw refuse(lock === 'future' ? 'DeliveryReservationNotDue' : weights ? 'weight_edit_not_allowed' : 'item_edit_not_allowed');
    const fields = fn(o);
    bump(o);
    return reply(o, ctx.user, fields);
  });
}
const goodsRevise = (ctx) => lineWrite(ctx, ctx.body, false, (o) => {
  const b = ctx.body;
  const l = liveLine(o, b.tid, b.line_revision);
  if (Number(b.sku_id) !== l.sku_id) throw refuse('PickingLineStale');
  if (measureOf(l)) throw refuse('GoodsEditMeasuredQuantityLocked', 'goodsMeasuredLocked');
  if (!Number.isInteger(b.purchase_number) || b.purchase_number < 1 || b.purchase_number > 9999) throw refuse('PickingInputInvalid');
  l.qty = b.purchase_number;
  if (l.picked !== null) l.picked = Math.min(l.picked, l.qty);
  touchLine(o, l);
  return { tid: l.tid, purchase_number: l.qty, line_revision: lineRevision(l) };
});
const goodsDelete = (ctx) => lineWrite(ctx, ctx.body, false, (o) => {
  const l = liveLine(o, ctx.body.tid, ctx.body.line_revision);
  if (liveLines(o).length <= 1) throw refuse('GoodsEditLastActiveLine', 'goodsLastLineLocked');
  l.status = -99;
  touchLine(o, l);
  return { tid: l.tid, line_revision: lineRevision(l) };
});
const goodsRestore = (ctx) => lineWrite(ctx, ctx.body, false, (o) => {
  const l = o.lines.find((x) => x.tid === Number(ctx.body.tid));
  if (!l || l.status !== -99 || lineRevision(l) !== ctx.body.line_revision) throw refuse('PickingLineStale');
  l.status = 1;
  touchLine(o, l);
  return { tid: l.tid, line_revision: lineRevision(l) };
});
// One measured portion of a weight line, in a unit of the line's dimension (kg/g, l/ml, m/cm).
function addWeight(l, value, unit) {
  const m = measureOf(l);
  const v = Number(value);
  if (!m || !UNITS[unit] || UNITS[unit][0] !== UNITS[m.unit_symbol][0]) throw refuse('PickingUnitInvalid');
  if (!/^\d+(\.\d+)?$/.test(String(value)) || !(v > 0) || v / UNITS[unit][1] > 1000) throw refuse('PickingInputInvalid');
  const w = { tid: S.nextTid++, value: v, unit };
  l.weights.push(w);
  l.complete = false;
  return w;
}
function removeWeight(l, tid) {
  const at = l.weights.findIndex((w) => w.tid === Number(tid));
  if (at < 0) throw refuse('PickingLineStale');
  l.weights.splice(at, 1);
  l.complete = false;
}
const weightAdd = (ctx) => lineWrite(ctx, ctx.body, true, (o) => {
  const b = ctx.body;
  const l = liveLine(o, b.gl_tid, b.line_revision);
  const w = addWeight(l, b.actual_value, b.actual_value_unit);
  touchLine(o, l);
  return { tid: w.tid, gl_tid: l.tid, actual_value: w.value, actual_value_unit: w.unit, line_revision: lineRevision(l) };
});
function weightDelete(ctx) {
  const b = Object.fromEntries(ctx.query);
  return lineWrite(ctx, b, true, (o) => {
    const l = liveLine(o, b.gl_tid, b.line_revision);
    removeWeight(l, ctx.params.tid);
    touchLine(o, l);
    return { tid: Number(ctx.params.tid), gl_tid: l.tid, line_revision: lineRevision(l) };
  });
}

// POST add-goods: a new line (tid 0) of catalogue goods; answers the committed receipt.
function addGoods(ctx) {
  const b = ctx.body;
  const o = needOrder(b.order_id);
  const u = ctx.user;
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    const lock = goodsLock(o, u);
    if (lock) throw refuse(lock === 'future' ? 'DeliveryReservationNotDue' : 'item_edit_not_allowed');
    const g = S.goods.get(Number(b.sku_id));
    if (!g || b.request_key !== b.idempotency_key || Number(b.tid) !== 0) throw refuse('PickingInputInvalid');
    if (!Number.isInteger(b.purchase_number) || b.purchase_number < 1 || b.purchase_number > 9999) throw refuse('PickingInputInvalid');
    if (!g.measure && liveLines(o).some((l) => l.sku_id === g.sku_id)) throw refuse('GoodsLineExists', 'write_needs_refresh');
    if (g.measure && !(/^\d+(\.\d+)?$/.test(String(b.unit_spec)) && Number(b.unit_spec) > 0 && Number(b.unit_spec) <= 100)) throw refuse('PickingUnitInvalid');
    const l = newLine({ sku: g.sku_id, qty: b.purchase_number, unit_spec: b.unit_spec, added: true }, false);
    o.lines.push(l);
    o.reviewed = false;
    bump(o);
    return ok({ data: {
      order_id: o.order_id, actor_id: u.user_id, request_key: b.request_key, outcome: 'committed', operation: 'add',
      request_digest: typed(canonical(b)), receipt_tid: S.nextReceipt++, action_evidence_tid: S.nextReceipt++,
      result: {
        goods_editable: true, goods_edit_reason: '', order_revision: orderRevision(o), order_id: o.order_id,
        status: o.status, changed: true, idempotent: false, line_tid: l.tid,
      },
      workflow: workflowDoc(o, u),
    } });
  });
}

// POST picking-commit/{id}: a whole local picking (LocalPickingWork.payload) in one write, reviewed.
function commitLine(o, x) {
  let l;
  if (Number(x.tid) > 0) {
    l = o.lines.find((y) => y.tid === Number(x.tid));
    if (!l || lineRevision(l) !== x.line_revision || l.sku_id !== Number(x.sku_id)) throw refuse('PickingLineStale');
    l.status = x.deleted ? -99 : 1;
  } else {
    if (!S.goods.has(Number(x.sku_id)) || !Number.isInteger(x.purchase_number) || x.purchase_number < 1) throw refuse('PickingInputInvalid');
    l = newLine({ sku: x.sku_id, qty: x.purchase_number, unit_spec: x.unit_spec, added: true }, false);
    if (x.deleted) throw refuse('PickingInputInvalid');
    o.lines.push(l);
  }
  touchLine(o, l);
  const mapped = {};
  if (l.status === -99) return { client_id: x.client_id, line_tid: l.tid, weights: mapped };
  if (!measureOf(l)) {
    if (!Number.isInteger(x.purchase_number) || x.purchase_number < 1 || !Number.isInteger(x.picked_quantity)
        || x.picked_quantity < 0 || x.picked_quantity > x.purchase_number) throw refuse('PickingInputInvalid');
    Object.assign(l, { qty: x.purchase_number, picked: x.picked_quantity });
  }
  for (const tid of x.removed_weights || []) removeWeight(l, tid);
  for (const w of x.weights || []) mapped[w.client_id] = addWeight(l, w.value, w.unit).tid;
  if (measureOf(l) && x.measurement_complete === true && !l.weights.length) throw refuse('PickingReviewIncomplete');
  if (measureOf(l)) l.complete = Number(x.tid) > 0 ? x.measurement_complete === true : l.weights.length > 0;
  return { client_id: x.client_id, line_tid: l.tid, weights: mapped };
}
function pickingCommit(ctx) {
  const o = needOrder(ctx.params.id);
  const b = ctx.body;
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    if (!o.local_batch) throw refuse('local_batch_upgrade_required');
    if (o.status !== 3 || goodsLock(o, ctx.user) || String(b.order_id) !== String(o.order_id) || !Array.isArray(b.lines)) throw refuse('item_edit_not_allowed');
    if (hasNotes(o) && b.notes_confirmed !== true) throw refuse('PickingNotesUnacknowledged', 'batchNotesNeedReview');
    const mappings = b.lines.map((x) => commitLine(o, x));
    needDone(o);
    bump(o);
    markReviewed(o);
    return reply(o, ctx.user, { committed: true, request_key: b.idempotency_key, request_digest: typed(canonical(b)), mappings });
  });
}
function pickingCommitRead(ctx) { // what verifyLocalBatch reads: the commit's answer, or committed false
  const o = needOrder(ctx.params.id);
  const key = ctx.query.get('request_key') || '';
  const r = S.receipts.get(key);
  if (r && r.order_id === o.order_id && r.print.startsWith(`POST ${ctx.path} `)) return r.reply;
  return ok({ data: { committed: false, order_id: o.order_id, request_key: key } });
}

// Order switches and delivery fields.
const onlinePayable = (o) => !!o.customer.email && !o.paid_amount && [1, 2, 3, 4, 9].includes(o.status) && receivable(o) > 0;
function modesSwitch(ctx) {
  const o = needOrder(ctx.params.id);
  const b = ctx.body;
  const target = Number(b.target_modes || b.modes);
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    if (isFuture(o)) throw refuse('DeliveryReservationNotDue');
    if (![-1, 1, 2, 3, 4].includes(o.status)) throw refuse('order_read_only');
    if (![1, 2].includes(target) || target === o.modes) throw refuse('PickingInputInvalid');
    Object.assign(o, { modes: target, delivery_driver_id: target === 2 ? 0 : o.delivery_driver_id });
    bump(o);
    const words = target === 1 ? 'is now delivered to your address' : 'is now picked up in store';
    return reply(o, ctx.user, { modes: o.modes, notification: mail(o, `Order ${o.order_number} ${words}`, Number(b.notify_mail) === 1) });
  });
}
function paymentSwitch(ctx) {
  const o = needOrder(ctx.params.id);
  const b = ctx.body;
  const target = b.target_payment_id;
  return once(ctx, b.idempotency_key, b, o, () => {
    guard(o, b);
    if (![-1, 1, 2, 3, 4, 9].includes(o.status)) throw refuse('order_read_only');
    if (![1, 2, 3, 4].includes(target) || o.payment_ids.length === 1 && o.payment_ids[0] === target) throw refuse('PickingInputInvalid');
    if (o.paid_amount) throw refuse('payment_already_settled');
    if (target >= 3 && !onlinePayable(o)) throw refuse('online_payment_unavailable');
    o.payment_ids = [target];
    if (o.status === -1 && target < 3) o.status = 2; // no longer waits for the online payment
    bump(o);
    const words = target >= 3 ? 'can be paid online: payment link' : `is paid ${target === 1 ? 'in cash' : 'by card'}`;
    return reply(o, ctx.user, { payment_ids: o.payment_ids, notification: mail(o, `Order ${o.order_number} ${words}`, Number(b.notify_mail) === 1) });
  });
}
function paymentOptions(ctx) {
  const o = needOrder(ctx.params.id);
  return ok({ data: { order_id: o.order_id, payment_ids: o.payment_ids, online_payment_available: onlinePayable(o) } });
}
// POST client-block/{id}: the app's record of a delivery step it refused locally (kept once per event_id).
function clientBlock(ctx) {
  const o = needOrder(ctx.params.id);
  const b = ctx.body;
  if (typeof b.event_id !== 'string' || !b.event_id || !/^[A-Za-z0-9_:.-]{1,96}$/.test(String(b.reason))) throw refuse('PickingInputInvalid');
  if (!o.blocks.some((e) => e.event_id === b.event_id)) o.blocks.push({ ...b, user_id: ctx.user.user_id, at: nowS() });
  return ok({ data: { order_id: o.order_id, event_id: b.event_id, recorded: o.blocks.length } });
}
// POST delivery-schedule/{id}: driver, planned date, delay reason/remarks; a later date than the
// customer asked for needs a delay reason. notify_customer 1 mails the customer the new plan.
function deliverySchedule(ctx) {
  const o = needOrder(ctx.params.id);
  const b = ctx.body;
  return write(o, () => {
    if (![1, 2, 3, 4, 9].includes(o.status)) throw refuse('order_read_only');
    const before = [o.delivery_driver_id, o.planned_delivery_date].join();
    assignDriver(o, b, false);
    o.delivery_delay_reason = String(b.delivery_delay_reason || '').trim();
    o.delivery_delay_remarks = String(b.delivery_delay_remarks || '').trim();
    if (o.planned_delivery_date > o.requested_delivery_date && !o.delivery_delay_reason) throw refuse('delivery_delay_reason_required');
    o.modified_time = nowS();
    const d = driverById(o.delivery_driver_id);
    const notify = Number(b.notify_customer) === 1;
    const notification = before === [o.delivery_driver_id, o.planned_delivery_date].join()
      ? { requested: notify, status: 'skipped', email_sent: false, email_skipped: true, failure_reason: 'status_unchanged' }
      : mail(o, `Order ${o.order_number} is delivered on ${o.planned_delivery_date}${d ? ' by ' + d.driver_name : ''}`, notify);
    return reply(o, ctx.user, {
      delivery_driver_id: o.delivery_driver_id, delivery_driver_name: d ? d.driver_name : '', planned_delivery_date: o.planned_delivery_date,
      delivery_delay_reason: o.delivery_delay_reason, delivery_delay_remarks: o.delivery_delay_remarks, notification,
    });
  });
}
// POST goods-category-revise {order_id, sku_id, category_id}: the goods' category (catalogue-wide).
function goodsCategoryRevise(ctx) {
  const b = ctx.body;
  const o = needOrder(b.order_id);
  const g = S.goods.get(Number(b.sku_id));
  if (!g || !o.lines.some((l) => l.sku_id === g.sku_id)) throw refuse('PickingLineStale');
  if (!S.categories.some((c) => c.category_id === Number(b.category_id))) throw refuse('PickingInputInvalid');
  g.category_id = Number(b.category_id);
  return reply(o, ctx.user, { sku_id: g.sku_id, category_id: g.category_id, category_path: categoryPath(g.category_id) });
}

const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4ceMAVsQwtCQAZj2YAR3Ha6AAAAAASUVORK5CYII=', 'base64');
function goodsImage(ctx) {
  const m = /^(\d+)\.png$/.exec(ctx.params.file);
  if (!m || !S.goods.has(Number(m[1]))) throw new HttpError(404, 'image_not_found', 'no picture ' + ctx.params.file);
  return PNG;
}
function adminDropNextReply(ctx) {
  S.dropNext = { path: String((ctx.body && ctx.body.path) || '') };
  return ok({ data: S.dropNext });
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
  ['GET', '/webshop/order/details/:id', {}, orderDetail],
  ['POST', '/webshop/order/workflow/:id', {}, workflowWrite],
  ['POST', '/webshop/order/unlock', {}, unlock],
  ['POST', '/webshop/order/goods-revise', {}, goodsRevise],
  ['POST', '/webshop/order/goods-delete', {}, goodsDelete],
  ['POST', '/webshop/order/goods-restore', {}, goodsRestore],
  ['POST', '/webshop/order/add-goods', {}, addGoods],
  ['PUT', '/webshop/order/goods-detail/add', {}, weightAdd],
  ['DELETE', '/webshop/order/goods-detail/delete/:tid', {}, weightDelete],
  ['POST', '/webshop/order/picking-commit/:id', {}, pickingCommit],
  ['GET', '/webshop/order/picking-commit/:id', {}, pickingCommitRead],
  ['POST', '/webshop/order/modes-switch/:id', {}, modesSwitch],
  ['POST', '/webshop/order/payment-switch/:id', {}, paymentSwitch],
  ['GET', '/webshop/order/payment-options/:id', {}, paymentOptions],
  ['POST', '/webshop/order/client-block/:id', {}, clientBlock],
  ['POST', '/webshop/order/delivery-schedule/:id', {}, deliverySchedule],
  ['POST', '/webshop/order/goods-category-revise', {}, goodsCategoryRevise],
  ['GET', '/__images/:file', { auth: false }, goodsImage],
  ['POST', '/__admin/drop-next-reply', { auth: false }, adminDropNextReply],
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
  const text = Buffer.isBuffer(body) ? body : JSON.stringify(body); // a Buffer is a picture
  const headers = Buffer.isBuffer(body)
    ? { 'Content-Type': 'image/png', 'Content-Length': body.length, 'Cache-Control': 'max-age=3600' }
    : { 'Content-Type': 'application/json;charset=UTF-8', 'Content-Length': Buffer.byteLength(text), 'Cache-Control': 'no-store' };
  if (cookieSid) headers['Set-Cookie'] = `${COOKIE}=${cookieSid}; Path=/; HttpOnly; SameSite=Lax`;
  res.writeHead(status, headers);
  res.end(text);
}

function handle(req, res, text) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const pathname = url.pathname.replace(/\/+$/, '') || '/';
  let cookieSid = '';
  PUBLIC = 'http://' + (req.headers.host || '127.0.0.1');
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
      req, path: pathname, query: url.searchParams, body: parseBody(req, text), session, user,
      params: Object.fromEntries(route.names.map((n, i) => [n, decodeURIComponent(values[i])])),
      setCookie: (sid) => { cookieSid = sid; },
    };
    const answer = route.handler(ctx);
    const drop = S.dropNext;
    if (drop && req.method !== 'GET' && !pathname.startsWith('/__') && pathname.includes(drop.path)) {
      S.dropNext = null; // applied, but the app never hears of it
      req.socket.destroy();
      return;
    }
    send(res, 200, answer, cookieSid);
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
