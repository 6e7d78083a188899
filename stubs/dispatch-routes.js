// Delivery routes for the server stand-in (a route module of stubs/webshop-server.js), written from
// what DispatchApi, DispatchActivity, DispatchJournal, DeliveryControlDialog and DispatchLocationService
// send and read. Data comes from stubs/dispatch-seed.json (or the main seed's "dispatch" object) and
// lives in state.dispatch, so /__admin/reset reloads it.
//
// Under /webshop/dispatch (session needed):
//   GET  capabilities            {enabled, retailer_id, store_id, warehouse_id, user_id, user_name}
//                                (the identity DispatchApi.validateIdentity compares with the logged-in user)
//   GET  routes                  [route] this user's routes (not draft) and the claim pool (driver_user_id 0)
//   GET  routes/:id              route
//   POST routes/:id/action       {event_id, action, route_version, stop_id?, reason?} -> route
//   POST routes/:id/split        {event_id, action:"split", route_version, groups:[{name, order_ids}]}
//                                -> {route, created:[route]}; each group becomes a new claim-pool route
//   POST routes/:id/location     {latitude, longitude, accuracy, speed, heading, recorded_at}
//                                -> {route_id, recorded_at, stored} (route must be in_progress)
//   GET  orders/:id/delivery     delivery view (state, revision, notes, times, timeline ...)
//   POST orders/:id/delivery     {event_id, action: hold|reschedule|handover, revision, ...} -> delivery view
// Writes carry an event_id: the same event_id again answers the first result (success or refusal).
// Refusals are HTTP 4xx {respond:"failure", command:KEY, explanation:KEY} where KEY is the DispatchCopy
// key the client shows (ApiClient.responseMessage reads explanation first); a disabled dispatch
// answers 503 DispatchUnavailable (the client keeps such writes pending).
//
// Admin (no login):
//   POST /__admin/dispatch             {enabled?} -> {enabled, routes:[route ids]}
//   POST /__admin/dispatch/routes/:id  {revise?: true (route_version + 1, as a dispatcher edit), status?,
//                                      driver_user_id?, acknowledged_version?, current_stop_id?,
//                                      estimate_expires_at?} -> {route, locations}
'use strict';

const fs = require('fs');
const path = require('path');

module.exports = (kit) => {
  const { ok, HttpError, nowS } = kit;
  const D = () => kit.state().dispatch;
  const refuse = (status, key) => new HttpError(status, key, key);
  const invalid = () => refuse(400, 'DispatchInputInvalid');
  const conflict = () => refuse(409, 'DispatchVersionConflict');
  const ROUTE_STATUSES = ['draft', 'published', 'accepted', 'in_progress', 'paused', 'completed', 'cancelled'];
  const STOP_STATUSES = ['pending', 'navigating', 'delivered', 'released', 'deferred'];
  const DONE = ['delivered', 'released', 'deferred'];
  const REASONS = ['unable_to_contact', 'nobody_home', 'customer_requested', 'address_pending', 'logistics', 'other'];
  const GOODS = ['pending', 'vehicle', 'store'];

  // ------------------------------------------------------------ times
  function rel(value, base) { // "+2h", "-10m", "+1d", "-45s" or epoch seconds
    if (value === undefined || value === null || value === '') return 0;
    if (typeof value === 'number') return value;
    const m = /^([+-]\d+)([smhd])$/.exec(String(value).trim());
    if (!m) throw kit.badParam('bad dispatch time ' + value);
    return base + Number(m[1]) * { s: 1, m: 60, h: 3600, d: 86400 }[m[2]];
  }
  const iso = (s) => (s ? new Date(s * 1000).toISOString().replace(/\.\d{3}Z$/, 'Z') : '');
  const parts = new Intl.DateTimeFormat('en-GB', { timeZone: 'Europe/Budapest', hourCycle: 'h23',
    year: 'numeric', month: '2-digit', day: '2-digit', hour: '2-digit', minute: '2-digit', second: '2-digit' });
  function wallMs(ms) { // the Budapest wall clock at ms, read as if it were UTC
    const p = Object.fromEntries(parts.formatToParts(new Date(ms)).map((x) => [x.type, x.value]));
    return Date.UTC(+p.year, +p.month - 1, +p.day, +p.hour, +p.minute, +p.second);
  }
  // "yyyy-MM-ddTHH:mm" (what DeliveryControlDialog's pickers write), Budapest time -> epoch seconds; "" -> 0.
  function budapestTime(value, field) {
    if (value === undefined || value === null || value === '') return 0;
    const m = /^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})$/.exec(String(value).trim());
    if (!m) throw invalid();
    const want = Date.UTC(+m[1], +m[2] - 1, +m[3], +m[4], +m[5]);
    let guess = want;
    for (let i = 0; i < 2; i++) guess += want - wallMs(guess);
    if (wallMs(guess) !== want) throw invalid(); // 2025-02-30, 25:00 or a skipped DST hour
    return Math.floor(guess / 1000);
  }

  // ------------------------------------------------------------ load
  function load(seed, st) {
    const src = seed.dispatch || JSON.parse(fs.readFileSync(path.join(__dirname, 'dispatch-seed.json'), 'utf8'));
    const base = st.startedAt;
    const d = { enabled: src.enabled !== false, routes: new Map(), events: new Map(), deliveries: new Map(), locations: new Map(),
      nextRouteId: src.first_route_id || 1, nextStopId: src.first_stop_id || 1 };
    for (const r of src.routes || []) {
      if (!ROUTE_STATUSES.includes(r.status)) throw kit.badParam('unknown route status ' + r.status);
      const route = {
        route_id: Number(r.route_id), status: r.status, driver_user_id: Number(r.driver_user_id || 0), driver_name: r.driver_name || '',
        vehicle_name: r.vehicle_name || '', route_version: Number(r.route_version || 1), acknowledged_version: Number(r.acknowledged_version || 0),
        current_stop_id: Number(r.current_stop_id || 0), estimate_expires_at: rel(r.estimate_expires_at, base),
        distance_meters: Number(r.distance_meters || 0), duration_seconds: Number(r.duration_seconds || 0), estimate_source: r.estimate_source || '',
        accepted_at: rel(r.accepted_at, base), departed_at: rel(r.departed_at, base), completed_at: rel(r.completed_at, base), updated_at: base,
        stops: (r.stops || []).map((s) => {
          if (!STOP_STATUSES.includes(s.status || 'pending')) throw kit.badParam('unknown stop status ' + s.status);
          return { stop_id: Number(s.stop_id), order_id: Number(s.order_id), status: s.status || 'pending', reason: s.reason || '',
            latitude: s.latitude === undefined ? null : s.latitude, longitude: s.longitude === undefined ? null : s.longitude,
            point_source: s.point_source || 'manual', point_expires_at: rel(s.point_expires_at, base),
            planned_eta: typeof s.planned_eta === 'string' && /^[+-]/.test(s.planned_eta) ? iso(rel(s.planned_eta, base)) : s.planned_eta || '',
            delivered_at: rel(s.delivered_at, base) };
        }),
      };
      if (d.routes.has(route.route_id)) throw kit.badParam('route_id exists: ' + route.route_id);
      d.routes.set(route.route_id, route);
      d.nextRouteId = Math.max(d.nextRouteId, route.route_id + 1);
      for (const s of route.stops) d.nextStopId = Math.max(d.nextStopId, s.stop_id + 1);
    }
    st.dispatch = d;
  }

  // ------------------------------------------------------------ views
  const orderOf = (id) => kit.state().orders.find((o) => o.order_id === Number(id));
  const accountName = (userId) => { const a = [...kit.state().accounts.values()].find((x) => x.user_id === userId); return a ? a.user_name : ''; };
  function stopView(s) {
    const o = orderOf(s.order_id); const c = (o && o.customer) || {};
    const expired = s.point_source === 'google' && s.point_expires_at <= nowS(); // a stale google point is not handed out
    return {
      stop_id: s.stop_id, order_id: s.order_id, order_number: o ? o.order_number : '', customer_name: c.name || '',
      address: [[c.street_name, c.house_number].filter(Boolean).join(' '), [c.zip_code, c.city_name].filter(Boolean).join(' ')].filter(Boolean).join(', '),
      phone: c.phone || '', latitude: expired ? null : s.latitude, longitude: expired ? null : s.longitude,
      point_source: s.point_source, point_expires_at: s.point_expires_at, planned_eta: s.planned_eta, status: s.status, reason: s.reason,
    };
  }
  function routeView(r) {
    const last = (D().locations.get(r.route_id) || []).slice(-1)[0] || null;
    return {
      route_id: r.route_id, status: r.status, route_version: r.route_version, acknowledged_version: r.acknowledged_version,
      driver_user_id: r.driver_user_id, driver_name: r.driver_user_id ? accountName(r.driver_user_id) || r.driver_name : '',
      vehicle_name: r.vehicle_name, current_stop_id: r.current_stop_id, stop_count: r.stops.length,
      estimate_expires_at: r.estimate_expires_at, distance_meters: r.distance_meters, duration_seconds: r.duration_seconds,
      estimate_source: r.estimate_source, accepted_at: r.accepted_at, departed_at: r.departed_at, completed_at: r.completed_at,
      updated_at: r.updated_at, last_location: last, stops: r.stops.map(stopView),
    };
  }

  // ------------------------------------------------------------ checks
  function enabled() { if (!D().enabled) throw refuse(503, 'DispatchUnavailable'); }
  function idOf(raw) { if (!/^\d{1,15}$/.test(raw)) throw invalid(); return Number(raw); }
  function visible(ctx, raw) { // the user's own routes and the claim pool; others are not found
    const r = D().routes.get(idOf(raw));
    if (!r || r.status === 'draft' || (r.driver_user_id !== 0 && r.driver_user_id !== ctx.user.user_id)) throw refuse(404, 'DispatchRouteNotFound');
    return r;
  }
  const canon = (v) => (Array.isArray(v) ? v.map(canon) : v && typeof v === 'object'
    ? Object.fromEntries(Object.keys(v).sort().map((k) => [k, canon(v[k])])) : v);
  // Runs a write once per event_id: a repeat with the same body answers the stored first result.
  function once(ctx, where, apply) {
    const b = ctx.body;
    if (!b || typeof b !== 'object' || Array.isArray(b) || typeof b.event_id !== 'string' || !b.event_id.trim() || b.event_id.length > 100) throw invalid();
    const print = JSON.stringify(canon([ctx.user.user_id, where, b]));
    const seen = D().events.get(b.event_id);
    if (seen) {
      if (seen.print !== print) throw refuse(409, 'DispatchEventReused');
      if (seen.error) throw new HttpError(seen.error.status, seen.error.command, seen.error.command);
      return JSON.parse(seen.answer);
    }
    try {
      const answer = ok({ data: apply(b) });
      D().events.set(b.event_id, { print, answer: JSON.stringify(answer), at: nowS() });
      return answer;
    } catch (error) {
      if (error instanceof HttpError && error.status < 500) D().events.set(b.event_id, { print, error: { status: error.status, command: error.command }, at: nowS() });
      throw error;
    }
  }
  const stopIn = (r, id) => { const s = r.stops.find((x) => x.stop_id === Number(id)); if (!s) throw invalid(); return s; };
  const touch = (r) => { r.updated_at = nowS(); };

  // ------------------------------------------------------------ deliveries (DeliveryControlDialog)
  function deliveryOf(orderId) {
    let v = D().deliveries.get(orderId);
    if (!v) {
      v = { revision: 1, held: false, rescheduled: false, reasons: [], public_note: '', internal_note: '', goods_location: '', followup_at: 0,
        scheduled_date: '', available_at: 0, window_start: 0, window_end: 0, notification: '', failure_reason: '', timeline: [] };
      D().deliveries.set(orderId, v);
    }
    return v;
  }
  const liveStop = (orderId) => { // the order's stop on a route that is not finished
    for (const r of D().routes.values()) {
      if (['completed', 'cancelled', 'draft'].includes(r.status)) continue;
      const s = r.stops.find((x) => x.order_id === orderId && x.status !== 'released');
      if (s) return { r, s };
    }
    return null;
  };
  function deliveryView(o) {
    const v = deliveryOf(o.order_id); const on = liveStop(o.order_id);
    const state = v.held ? 'held' : v.rescheduled && (!on || v.available_at > nowS()) ? 'scheduled'
      : on && on.s.status !== 'deferred' ? (on.r.driver_user_id ? 'claimed' : 'awaiting_claim') : 'ready';
    return {
      order_id: o.order_id, order_number: o.order_number, state, rescheduled: v.rescheduled, revision: v.revision,
      route_id: on ? on.r.route_id : 0, stop_id: on ? on.s.stop_id : 0, stop_status: on ? on.s.status : '',
      reasons: v.reasons, public_note: v.public_note, internal_note: v.internal_note, goods_location: v.goods_location, followup_at: v.followup_at,
      scheduled_date: v.scheduled_date || o.planned_delivery_date || '', available_at: v.available_at, window_start: v.window_start, window_end: v.window_end,
      notification: v.notification, failure_reason: v.failure_reason, timeline: v.timeline,
    };
  }
  function deliveryOrder(raw) {
    const o = orderOf(idOf(raw));
    if (!o || o.status === -99) throw refuse(404, 'DispatchOrderNotFound');
    if (o.modes !== 1) throw refuse(409, 'DispatchNotDelivery');
    return o;
  }
  const text = (value, max) => { if (value === undefined || value === null) return ''; if (typeof value !== 'string' || value.length > max) throw invalid(); return value.trim(); };
  function notify(o, v) { // the customer email the hold and reschedule answers report
    const email = o.customer && o.customer.email;
    v.notification = email ? 'sent' : 'skipped'; v.failure_reason = email ? '' : 'no_email_address';
  }
  function releaseStop(orderId, status, reason) { // takes the order's open stop off its route
    const on = liveStop(orderId);
    if (!on || (DONE.includes(on.s.status) && status !== 'released')) return;
    on.s.status = status; on.s.reason = reason;
    if (on.r.current_stop_id === on.s.stop_id) on.r.current_stop_id = 0;
    touch(on.r);
  }

  function deliveryRead(ctx) { enabled(); return ok({ data: deliveryView(deliveryOrder(ctx.params.id)) }); }
  function deliveryWrite(ctx) {
    enabled();
    return once(ctx, 'delivery:' + ctx.params.id, (b) => {
      const o = deliveryOrder(ctx.params.id); const v = deliveryOf(o.order_id);
      if (!['hold', 'reschedule', 'handover'].includes(b.action)) throw invalid();
      if (Number(b.revision) !== v.revision) throw conflict();
      if (o.status === 99 || o.status === -9) throw refuse(409, 'DispatchOrderClosed');
      const on = liveStop(o.order_id);
      if (on && on.s.status === 'delivered') throw refuse(409, 'DispatchOrderClosed');
      const internal = text(b.internal_note, 2000); const at = nowS();
      const entry = { event_id: b.event_id, at, action: b.action, user_id: ctx.user.user_id, scheduled_date: '', public_note: '' };
      if (b.action === 'hold') {
        const reasons = Array.isArray(b.reasons) ? b.reasons : [];
        if (!reasons.length || reasons.some((r) => !REASONS.includes(r)) || !GOODS.includes(b.goods_location)) throw invalid();
        const note = text(b.public_note, 1000);
        if (reasons.includes('other') && !note) throw refuse(400, 'DispatchReasonRequired');
        Object.assign(v, { held: true, reasons, public_note: note, goods_location: b.goods_location, followup_at: budapestTime(b.followup_at), internal_note: internal });
        notify(o, v); entry.public_note = note; entry.reasons = reasons;
        releaseStop(o.order_id, 'deferred', note || reasons.join(', '));
      } else if (b.action === 'reschedule') {
        const date = text(b.scheduled_date, 10);
        if (!/^\d{4}-\d{2}-\d{2}$/.test(date)) throw invalid();
        budapestTime(date + 'T00:00'); // refuses a day that does not exist
        if (date < kit.budapestDate(Date.now())) throw invalid(); // not in the past
        const available = budapestTime(b.available_at), start = budapestTime(b.window_start), end = budapestTime(b.window_end);
        if (start && end && end <= start) throw invalid();
        if (v.held && v.goods_location === 'pending') throw refuse(409, 'DeliveryHandoverRequired');
        Object.assign(v, { held: false, rescheduled: true, scheduled_date: date, available_at: available, window_start: start, window_end: end, internal_note: internal });
        notify(o, v); entry.scheduled_date = date;
        releaseStop(o.order_id, 'released', 'rescheduled ' + date);
        o.planned_delivery_date = date; o.modified_time = at;
      } else {
        if (b.goods_location !== 'vehicle' && b.goods_location !== 'store') throw refuse(409, 'DeliveryHandoverRequired');
        Object.assign(v, { goods_location: b.goods_location, internal_note: internal });
        entry.goods_location = b.goods_location;
        if (b.goods_location === 'store' && on && ['pending', 'navigating'].includes(on.s.status)) releaseStop(o.order_id, 'released', 'store');
      }
      v.revision++; v.timeline.push(entry);
      return deliveryView(o);
    });
  }

  // ------------------------------------------------------------ routes
  function capabilities(ctx) {
    const store = kit.state().store; const u = ctx.user;
    return ok({ data: { enabled: D().enabled, retailer_id: store.retailer_id, store_id: store.store_id, warehouse_id: store.warehouse_id,
      user_id: u.user_id, user_name: u.user_name } });
  }
  const RANK = { in_progress: 0, paused: 1, accepted: 2, published: 3, completed: 5, cancelled: 6 };
  function list(ctx) {
    enabled();
    const rows = [...D().routes.values()].filter((r) => r.status !== 'draft'
      && (r.driver_user_id === ctx.user.user_id || (r.driver_user_id === 0 && r.status === 'published')));
    rows.sort((a, b) => (RANK[a.status] + (a.driver_user_id ? 0 : 0.5)) - (RANK[b.status] + (b.driver_user_id ? 0 : 0.5)) || a.route_id - b.route_id);
    return ok({ data: rows.slice(0, 100).map(routeView) });
  }
  function read(ctx) { enabled(); return ok({ data: routeView(visible(ctx, ctx.params.id)) }); }

  const ACTIONS = ['accept', 'ack_version', 'depart', 'start', 'pause', 'resume', 'navigate', 'delivered', 'skip', 'failed', 'complete'];
  function action(ctx) {
    enabled();
    return once(ctx, 'route:' + ctx.params.id, (b) => {
      const r = visible(ctx, ctx.params.id); const me = ctx.user.user_id; const a = b.action;
      if (!ACTIONS.includes(a)) throw invalid();
      if (!Number.isInteger(b.route_version) || b.route_version !== r.route_version) throw conflict();
      if (a === 'accept') {
        if (r.status !== 'published') throw conflict();
        Object.assign(r, { status: 'accepted', driver_user_id: me, acknowledged_version: r.route_version, accepted_at: nowS() });
        touch(r); return routeView(r);
      }
      if (r.driver_user_id !== me) throw conflict(); // a claim-pool route takes accept only
      if (a === 'ack_version') {
        if (!['accepted', 'in_progress', 'paused'].includes(r.status)) throw conflict();
        r.acknowledged_version = r.route_version; touch(r); return routeView(r);
      }
      // Every other action needs the current version acknowledged; pause stays open so a driver can always stop.
      if (a !== 'pause' && r.acknowledged_version !== r.route_version) throw conflict();
      const to = (from, status) => { if (!from.includes(r.status)) throw conflict(); r.status = status; };
      if (a === 'depart' || a === 'start') { to(['accepted'], 'in_progress'); r.departed_at = r.departed_at || nowS(); }
      else if (a === 'pause') to(['in_progress'], 'paused');
      else if (a === 'resume') to(['paused'], 'in_progress');
      else if (a === 'complete') {
        if (!['accepted', 'in_progress', 'paused'].includes(r.status) || r.stops.some((s) => !DONE.includes(s.status))) throw conflict();
        Object.assign(r, { status: 'completed', current_stop_id: 0, completed_at: nowS() });
        D().locations.delete(r.route_id);
      } else { // stop actions: navigate, delivered, skip, failed
        if (r.status !== 'in_progress') throw conflict();
        if (!Number.isInteger(b.stop_id)) throw invalid();
        const s = stopIn(r, b.stop_id); const reason = typeof b.reason === 'string' ? b.reason.trim().slice(0, 500) : '';
        if (!['pending', 'navigating'].includes(s.status)) throw conflict();
        if ((a === 'skip' || a === 'failed') && !reason) throw refuse(400, 'DispatchReasonRequired');
        const v = D().deliveries.get(s.order_id);
        if ((a === 'navigate' || a === 'delivered') && v && v.held) throw refuse(409, 'DeliveryOnHold');
        if (a === 'navigate') {
          if (r.current_stop_id && r.current_stop_id !== s.stop_id) throw conflict(); // one destination at a time
          s.status = 'navigating'; r.current_stop_id = s.stop_id;
        } else {
          const o = orderOf(s.order_id);
          if (a === 'delivered' && (!o || o.status !== 99)) throw refuse(409, 'DispatchOrderCompletionRequired');
          s.status = a === 'delivered' ? 'delivered' : a === 'skip' ? 'released' : 'deferred';
          s.reason = a === 'delivered' ? '' : reason;
          if (a === 'delivered') s.delivered_at = nowS();
          if (r.current_stop_id === s.stop_id) r.current_stop_id = 0;
          if (a === 'failed') { // the order waits on Delivery management: held, goods still in the vehicle
            const d = deliveryOf(s.order_id);
            Object.assign(d, { held: true, reasons: ['other'], goods_location: 'vehicle', internal_note: reason });
            d.revision++; d.timeline.push({ event_id: b.event_id, at: nowS(), action: 'failed', user_id: me, scheduled_date: '', public_note: '' });
          }
        }
      }
      touch(r); return routeView(r);
    });
  }

  function split(ctx) {
    enabled();
    return once(ctx, 'split:' + ctx.params.id, (b) => {
      const r = visible(ctx, ctx.params.id);
      if (b.action !== undefined && b.action !== 'split') throw invalid();
      if (!Number.isInteger(b.route_version) || b.route_version !== r.route_version) throw conflict();
      if (r.driver_user_id !== ctx.user.user_id || !['accepted', 'paused'].includes(r.status) || r.current_stop_id) throw conflict();
      const groups = Array.isArray(b.groups) ? b.groups : [];
      if (!groups.length || groups.length > 10) throw invalid();
      const pending = r.stops.filter((s) => s.status === 'pending'); const taken = new Set();
      const picks = groups.map((g) => {
        const ids = g && Array.isArray(g.order_ids) ? g.order_ids : [];
        const name = g && typeof g.name === 'string' ? g.name.trim() : '';
        if (!ids.length || !name || name.length > 100) throw invalid();
        return { name, stops: ids.map((id) => {
          const s = pending.find((x) => x.order_id === Number(id));
          if (!s || taken.has(s.stop_id)) throw invalid(); // not a pending stop of this route, or named twice
          taken.add(s.stop_id); return s;
        }) };
      });
      if (taken.size >= pending.length) throw invalid(); // at least one pending stop stays
      const acked = r.acknowledged_version === r.route_version; const at = nowS();
      const created = picks.map((p) => {
        const route = { route_id: D().nextRouteId++, status: 'published', driver_user_id: 0, driver_name: '', vehicle_name: p.name,
          route_version: 1, acknowledged_version: 0, current_stop_id: 0, estimate_expires_at: 0, distance_meters: 0, duration_seconds: 0,
          estimate_source: '', accepted_at: 0, departed_at: 0, completed_at: 0, updated_at: at,
          stops: p.stops.map((s) => ({ ...s, stop_id: D().nextStopId++, planned_eta: '' })) };
        D().routes.set(route.route_id, route);
        return route;
      });
      r.stops = r.stops.filter((s) => !taken.has(s.stop_id));
      r.route_version++; if (acked) r.acknowledged_version = r.route_version; // the splitting driver saw the change
      touch(r);
      return { route: routeView(r), created: created.map(routeView) };
    });
  }

  function location(ctx) {
    enabled();
    const r = visible(ctx, ctx.params.id); const b = ctx.body || {};
    if (r.driver_user_id !== ctx.user.user_id || r.status !== 'in_progress') throw refuse(409, 'DispatchRouteNotInProgress');
    const num = (k, lo, hi) => { const n = b[k]; if (typeof n !== 'number' || !Number.isFinite(n) || n < lo || n > hi) throw invalid(); return n; };
    const sample = { latitude: num('latitude', -90, 90), longitude: num('longitude', -180, 180),
      accuracy: b.accuracy === undefined ? 0 : num('accuracy', 0, 100000), speed: b.speed === undefined ? 0 : num('speed', 0, 100),
      heading: b.heading === undefined ? 0 : num('heading', -360, 360), recorded_at: num('recorded_at', nowS() - 600, nowS() + 120) };
    if (!Number.isInteger(sample.recorded_at)) throw invalid();
    const list = D().locations.get(r.route_id) || []; D().locations.set(r.route_id, list);
    // A resent sample (same recorded_at, or older than the newest) is answered as stored without a second copy.
    const fresh = !list.length || list[list.length - 1].recorded_at < sample.recorded_at;
    if (fresh) { list.push({ ...sample, received_at: nowS(), user_id: ctx.user.user_id }); if (list.length > 1000) list.shift(); }
    return ok({ data: { route_id: r.route_id, recorded_at: sample.recorded_at, stored: fresh, count: list.length } });
  }

  // ------------------------------------------------------------ admin
  function adminDispatch(ctx) {
    const b = ctx.body || {};
    if (b.enabled !== undefined) D().enabled = !!b.enabled;
    return ok({ data: { enabled: D().enabled, routes: [...D().routes.keys()] } });
  }
  function adminRoute(ctx) {
    const r = D().routes.get(idOf(ctx.params.id)); const b = ctx.body || {};
    if (!r) throw refuse(404, 'DispatchRouteNotFound');
    if (b.status !== undefined && !ROUTE_STATUSES.includes(b.status)) throw kit.badParam('unknown route status');
    for (const k of ['status', 'driver_user_id', 'acknowledged_version', 'current_stop_id']) if (b[k] !== undefined) r[k] = b[k];
    if (b.estimate_expires_at !== undefined) r.estimate_expires_at = rel(b.estimate_expires_at, nowS());
    if (b.revise) r.route_version++;
    touch(r);
    return ok({ data: { route: routeView(r), locations: D().locations.get(r.route_id) || [] } });
  }

  const P = '/webshop/dispatch';
  return {
    load,
    routes: [
      ['GET', P + '/capabilities', {}, capabilities],
      ['GET', P + '/routes', {}, list],
      ['GET', P + '/routes/:id', {}, read],
      ['POST', P + '/routes/:id/action', {}, action],
      ['POST', P + '/routes/:id/split', {}, split],
      ['POST', P + '/routes/:id/location', {}, location],
      ['GET', P + '/orders/:id/delivery', {}, deliveryRead],
      ['POST', P + '/orders/:id/delivery', {}, deliveryWrite],
      ['POST', '/__admin/dispatch', { auth: false }, adminDispatch],
      ['POST', '/__admin/dispatch/routes/:id', { auth: false }, adminRoute],
    ],
  };
};
