// Route module of stubs/webshop-server.js: goods catalogue, categories, warehouse stock and its
// calibration, delivery drivers, the daily summary and completion alerts. Written from what the app
// (WebshopApi) sends and reads; it is not the real server. Seed: stubs/catalog-seed.json (warehouses,
// stock, goods prices, calibration history); goods, categories, drivers and orders come from seed.json.
//
//   GET  /assist/goods-category-list?types=0        data.list: flat tree, each parent before its children
//   GET  /assist/search-goods-list?key=&rm=barcode  list (at the root, where the app reads it): exact
//        barcode match, else sku_id; rm other than barcode also matches names. Not found: empty list.
//   GET  /inventory/goods/all-warehouse-stock?sku_id=       data.list: a summary row (warehouse_id 0)
//        and one row per warehouse
//   POST /inventory/goods/calibration  JSON {sku_id, warehouse_id, quantity, remark, reason?}: sets
//        the counted quantity and records a history entry; data {log_id, before/after_quantity, diff, ...}
//   GET  /inventory/goods/calibration/records?sku_id=&page=&limit=[&warehouse_id=]  data.list, list_count
//   GET  /webshop/delivery-driver/list?enabled=1&limit=200    data.list
//   GET  /webshop/order/daily-summary?date_from=&date_to=&order_limit=   completed orders (status 99)
//        whose completed_at falls in [Budapest midnight of date_from, midnight after date_to)
//   GET  /webshop/order/completion-alerts?finish_quantum=FROM,TO&limit=   orders completed in
//        FROM..TO (epoch seconds, both inclusive) with category_path on each goods line
'use strict';

const fs = require('fs');
const path = require('path');

const TZ = 'Europe/Budapest';
const SEED = path.join(__dirname, 'catalog-seed.json');

module.exports = (kit) => {
  const { ok, failure, badParam, nowS, money, budapestDate, orderRow } = kit;
  const S = () => kit.state().catalog;

  // ---------------------------------------------------------------- Budapest calendar
  const clock = new Intl.DateTimeFormat('en-GB', { timeZone: TZ, year: 'numeric', month: '2-digit', day: '2-digit', hour: '2-digit', minute: '2-digit', second: '2-digit', hourCycle: 'h23' });
  const parts = (ms) => Object.fromEntries(clock.formatToParts(new Date(ms)).map((p) => [p.type, Number(p.value)]));
  const validDate = (d) => /^\d{4}-\d{2}-\d{2}$/.test(d) && new Date(d + 'T00:00:00Z').toISOString().slice(0, 10) === d;
  const nextDate = (d) => new Date(Date.parse(d + 'T00:00:00Z') + 86400000).toISOString().slice(0, 10);
  function midnightS(date) { // epoch seconds of 00:00 in Budapest on date (DST days stay exact)
    const target = Date.parse(date + 'T00:00:00Z');
    let guess = target;
    for (let i = 0; i < 2; i++) {
      const p = parts(guess);
      guess += target - Date.UTC(p.year, p.month - 1, p.day, p.hour, p.minute, p.second);
    }
    return Math.floor(guess / 1000);
  }
  const hhmm = (ms) => { const p = parts(ms); return String(p.hour).padStart(2, '0') + ':' + String(p.minute).padStart(2, '0'); };
  function seedTime(value, base) { // "-3d", "-5h", "-30m" relative to the start, or epoch seconds
    if (typeof value === 'number') return value;
    const m = /^([+-]\d+)([smhd])$/.exec(String(value || '').trim());
    if (!m) return base;
    return base + Number(m[1]) * { s: 1, m: 60, h: 3600, d: 86400 }[m[2]];
  }

  // ---------------------------------------------------------------- load (every start and reset)
  function load(seed, state) {
    const cs = JSON.parse(fs.readFileSync(SEED, 'utf8'));
    const c = {
      currency: cs.currency || { currency_id: 1, currency_digit: 0 },
      warehouses: cs.warehouses || [], stock: new Map(), extra: new Map(),
      calibrations: [], nextLogId: 9001,
    };
    for (const g of cs.goods || []) c.extra.set(Number(g.sku), g);
    for (const row of cs.stock || []) {
      for (const [wh, qty] of Object.entries(row.quantities || {})) {
        c.stock.set(row.sku + ':' + wh, { quantity: Number(qty), modified_time: seedTime(row.modified, state.startedAt) });
      }
    }
    for (const r of cs.calibrations || []) {
      c.calibrations.push({
        id: c.nextLogId++, sku_id: Number(r.sku), warehouse_id: Number(r.warehouse_id),
        before_quantity: r.before, after_quantity: r.after, diff: r.after - r.before,
        platform_user_id: r.user_id || 0, reason: r.reason || '', remark: r.remark || '',
        create_time: seedTime(r.time, state.startedAt),
      });
    }
    state.catalog = c;
  }

  // ---------------------------------------------------------------- shared helpers
  function intParam(q, name, fallback, min, max) {
    const raw = q.get(name);
    if (raw === null || raw === '') {
      if (fallback === undefined) throw badParam(name + ' is required');
      return fallback;
    }
    if (!/^-?\d+$/.test(raw.trim())) throw badParam(name + ' must be an integer');
    const n = Number(raw);
    if (n < min || n > max) throw badParam(name + ' out of range');
    return n;
  }
  const goodsOf = (sku) => kit.state().goods.get(Number(sku));
  const categoryMap = () => new Map(kit.state().categories.map((cat, i) => [Number(cat.category_id), { ...cat, sort: cat.sort || i + 1 }]));
  function categoryPath(categoryId, cats = categoryMap()) { // root first, as mapItem reads category_path
    const out = [];
    for (let cat = cats.get(Number(categoryId)); cat && out.length < 10; cat = cats.get(Number(cat.parent_id))) out.unshift(cat);
    return out.map((cat, i) => ({ category_id: cat.category_id, parent_id: cat.parent_id, category_name: cat.category_name, name: cat.category_name, level: i + 1, sort: cat.sort }));
  }
  const stockOf = (sku, wh) => S().stock.get(sku + ':' + wh) || { quantity: 0, modified_time: 0 };
  const warehouseName = (id) => (S().warehouses.find((w) => w.warehouse_id === id) || {}).warehouse_name || '';

  // ---------------------------------------------------------------- categories
  function categoryList(ctx) {
    intParam(ctx.query, 'types', 0, 0, 99); // 0 = goods categories (the only kind kept here)
    const cats = categoryMap();
    const children = (parent) => [...cats.values()].filter((cat) => Number(cat.parent_id) === parent).sort((a, b) => a.sort - b.sort);
    const list = [];
    const walk = (parent, level) => {
      for (const cat of children(parent)) {
        const kids = children(Number(cat.category_id)).length;
        list.push({ category_id: cat.category_id, parent_id: cat.parent_id, category_name: cat.category_name, level, sort: cat.sort, children_count: kids });
        if (level < 10) walk(Number(cat.category_id), level + 1);
      }
    };
    walk(0, 1);
    return ok({ data: { list, list_count: list.length } });
  }

  // ---------------------------------------------------------------- goods search
  function goodsRow(g) {
    const c = S();
    const x = c.extra.get(Number(g.sku_id)) || {};
    const rate = Number(x.tax_rate || 0);
    const codes = [...(g.bar_codes || [])];
    if (g.bar_code && !codes.some((b) => b.code === g.bar_code)) codes.push({ code: g.bar_code, types: 1 });
    const row = {
      sku_id: g.sku_id, spu_id: g.spu_id, spu_title: g.name, goods_name: g.name,
      bar_code: g.bar_code || (codes[0] ? codes[0].code : ''), bar_codes: codes,
      tax_after_price: g.price, tax_rate: rate, tax_before_price: money(g.price / (1 + rate / 100)),
      cost_price: Number(x.cost_price || 0),
      currency_id: c.currency.currency_id, currency_digit: c.currency.currency_digit, currency_symbol: kit.state().settings.currency_symbol,
      direct_category_id: g.category_id, category_path: categoryPath(g.category_id), pick_location: g.location || '',
      stock_quantity: stockOf(g.sku_id, kit.state().store.warehouse_id).quantity,
      is_weigh: g.measure ? 1 : 0, no_discount: x.discount ? 'off' : 'on',
      discount_list: x.discount ? [{ types: 1, discount_mode: 1, discount_value: '0', effect: 'item', ...x.discount }] : [],
    };
    if (g.measure) {
      Object.assign(row, { unit_symbol: g.measure.unit_symbol, unit_value: String(g.measure.unit_spec) });
      row.extension = { unit_options: [String(g.measure.unit_spec), ...(x.unit_options || []).map(String)] };
    }
    return row;
  }

  const digits = (s) => s.replace(/\D/g, '');
  function barcodeHit(g, key) {
    const codes = [g.bar_code, ...(g.bar_codes || []).filter((b) => b.types !== -1).map((b) => b.code)].filter(Boolean);
    return codes.some((code) => code === key || (digits(code).length >= 8 && digits(key).length >= digits(code).length
      && /^\d+$/.test(key) && key.includes(digits(code)))); // e.g. a 14-digit GTIN holding the EAN-13
  }

  function searchGoods(ctx) {
    const q = ctx.query;
    const key = String(q.get('key') || '').replace(/[\s\u200b-\u200f\ufeff]/g, '');
    if (!key) throw badParam('key is required');
    const limit = intParam(q, 'limit', 20, 1, 200);
    const goods = [...kit.state().goods.values()];
    let found = goods.filter((g) => barcodeHit(g, key));
    if (!found.length && /^\d+$/.test(key)) found = goods.filter((g) => String(g.sku_id) === key);
    if (!found.length && q.get('rm') !== 'barcode') found = goods.filter((g) => g.name.toLowerCase().includes(key.toLowerCase()));
    const list = found.slice(0, limit).map(goodsRow);
    return ok({ list, list_count: found.length });
  }

  // ---------------------------------------------------------------- stock and calibration
  function needGoods(raw) {
    const g = goodsOf(raw);
    if (!g) throw Object.assign(new Error('nf'), { answer: failure('goods_not_found', 'Goods not found: SKU ' + raw) });
    return g;
  }
  const answerable = (handler) => (ctx) => { // business refusals answer HTTP 200 with respond "failure"
    try { return handler(ctx); } catch (error) { if (error.answer) return error.answer; throw error; }
  };

  function warehouseStock(ctx) {
    const sku = intParam(ctx.query, 'sku_id', undefined, 1, 2147483647);
    const g = needGoods(sku);
    const rows = S().warehouses.map((w) => {
      const s = stockOf(sku, w.warehouse_id);
      return { sku_id: g.sku_id, spu_id: g.spu_id, warehouse_id: w.warehouse_id, warehouse_name: w.warehouse_name, warehouse_state: w.warehouse_state, quantity: s.quantity, modified_time: s.modified_time };
    });
    const summary = {
      sku_id: g.sku_id, spu_id: g.spu_id, warehouse_id: 0, warehouse_name: 'All warehouses', warehouse_state: 0,
      quantity: rows.reduce((sum, r) => sum + r.quantity, 0), modified_time: Math.max(0, ...rows.map((r) => r.modified_time)),
    };
    return ok({ data: { list: [summary, ...rows], list_count: rows.length + 1, goods_name: g.name } });
  }

  function calibrate(ctx) {
    const b = ctx.body || {};
    const int = (v) => (typeof v === 'number' || /^-?\d+$/.test(String(v || '').trim()) ? Number(v) : NaN);
    const sku = int(b.sku_id), wh = int(b.warehouse_id), quantity = int(b.quantity);
    if (!Number.isSafeInteger(sku) || !Number.isSafeInteger(wh)) throw badParam('sku_id and warehouse_id must be integers');
    if (!Number.isSafeInteger(quantity) || quantity < 0 || quantity > 1000000) throw badParam('quantity must be a whole number from 0 to 1000000');
    const remark = String(b.remark || '').trim();
    if (remark.length > 200) throw badParam('remark is longer than 200 characters');
    const g = needGoods(sku);
    const w = S().warehouses.find((x) => x.warehouse_id === wh);
    if (!w) return failure('warehouse_not_found', 'Warehouse not found: ' + wh);
    if (Number(w.warehouse_state) !== 1) return failure('warehouse_disabled', 'Warehouse ' + w.warehouse_name + ' is closed; its stock cannot be calibrated');
    const before = stockOf(sku, wh).quantity;
    const now = nowS();
    S().stock.set(sku + ':' + wh, { quantity, modified_time: now });
    const rec = {
      id: S().nextLogId++, sku_id: g.sku_id, warehouse_id: wh, before_quantity: before, after_quantity: quantity,
      diff: quantity - before, platform_user_id: ctx.user.user_id, reason: String(b.reason || '').trim(), remark, create_time: now,
    };
    S().calibrations.push(rec);
    return ok({ data: {
      log_id: rec.id, sku_id: g.sku_id, spu_id: g.spu_id, warehouse_id: wh, warehouse_name: w.warehouse_name,
      before_quantity: before, after_quantity: quantity, diff: rec.diff,
      negative_warning: before < 0 ? 1 : 0, // the book stock had gone below zero before this count
      modified_time: now,
    } });
  }

  function calibrationRecords(ctx) {
    const q = ctx.query;
    const sku = intParam(q, 'sku_id', undefined, 1, 2147483647);
    const g = needGoods(sku);
    const wh = intParam(q, 'warehouse_id', 0, 0, 2147483647);
    const page = intParam(q, 'page', 1, 1, 100000);
    const limit = intParam(q, 'limit', 20, 1, 1000);
    const rows = S().calibrations.filter((r) => r.sku_id === sku && (!wh || r.warehouse_id === wh))
      .sort((a, b) => b.create_time - a.create_time || b.id - a.id);
    const users = [...kit.state().accounts.values()];
    const list = rows.slice((page - 1) * limit, page * limit).map((r) => ({
      ...r, spu_id: g.spu_id, warehouse_name: warehouseName(r.warehouse_id),
      user_name: (users.find((a) => a.user_id === r.platform_user_id) || {}).user_name || '',
    }));
    return ok({ data: { list, list_count: rows.length, page, limit } });
  }

  // ---------------------------------------------------------------- drivers
  function driverList(ctx) {
    const q = ctx.query;
    const enabled = q.get('enabled');
    if (enabled !== null && enabled !== '' && enabled !== '0' && enabled !== '1') throw badParam('enabled must be 0 or 1');
    const page = intParam(q, 'page', 1, 1, 100000);
    const limit = intParam(q, 'limit', 50, 1, 500);
    const rows = kit.state().drivers.filter((d) => !enabled || (Number(d.enabled) === 1) === (enabled === '1'));
    const list = rows.slice((page - 1) * limit, page * limit).map((d) => ({
      driver_id: d.driver_id, driver_name: d.driver_name, driver_phone: d.driver_phone, driver_email: d.driver_email || '', enabled: Number(d.enabled) === 1 ? 1 : 0,
    }));
    return ok({ data: { list, list_count: rows.length, page, limit } });
  }

  // ---------------------------------------------------------------- completed orders
  const completed = () => kit.state().orders.filter((o) => o.status === 99);
  function paymentBucket(o) { // as WebshopApi.addDailyOrder: one payment class, else unclassified
    const classes = new Set(o.payment_ids.map((id) => ({ 1: 'cash', 2: 'card', 3: 'online', 4: 'online' })[id]).filter(Boolean));
    return classes.size === 1 ? [...classes][0] : 'unclassified';
  }

  function dailySummary(ctx) {
    const q = ctx.query;
    const today = budapestDate(Date.now());
    const from = (q.get('date_from') || '').trim() || today;
    const to = (q.get('date_to') || '').trim() || from;
    if (!validDate(from) || !validDate(to)) throw badParam('date_from and date_to must be dates (YYYY-MM-DD)');
    if (from > to) throw badParam('date_from is after date_to');
    if (to > today) throw badParam('Future business date is not available');
    const orderLimit = intParam(q, 'order_limit', 50, 0, 100000) || 50;
    const start = midnightS(from), end = midnightS(nextDate(to));
    const buckets = {};
    for (const name of ['total', 'cash', 'card', 'online', 'unclassified']) buckets[name] = { order_count: 0, amount: 0 };
    let missing = 0;
    const rows = [];
    for (const o of completed()) {
      if (!(o.completed_at > 0)) { missing++; continue; }
      if (o.completed_at < start || o.completed_at >= end) continue;
      const row = orderRow(o);
      const amount = row.receivable_amount - row.refund_amount;
      for (const name of ['total', paymentBucket(o)]) { buckets[name].order_count++; buckets[name].amount = money(buckets[name].amount + amount); }
      rows.push({ order: o, row });
    }
    rows.sort((a, b) => b.order.completed_at - a.order.completed_at || b.order.order_id - a.order.order_id);
    return ok({ data: {
      business_date: from === to ? from : from + ' ~ ' + to, date_from: from, date_to: to, time_zone: TZ,
      start_inclusive: start, end_exclusive: end,
      as_of_time: to === today ? hhmm(Date.now()) : '23:59', generated_at: nowS(),
      ...buckets,
      orders: rows.slice(0, Math.min(orderLimit, 100)).map((r) => r.row),
      orders_truncated: rows.length > Math.min(orderLimit, 100), aggregate_complete: missing === 0,
      missing_time_count: missing,
    } });
  }

  function completionAlerts(ctx) {
    const q = ctx.query;
    const window = String(q.get('finish_quantum') || '').split(',').map((s) => s.trim());
    if (window.length !== 2 || window.some((s) => !/^\d+$/.test(s))) throw badParam('finish_quantum must be "from,to" (epoch seconds)');
    const [from, to] = window.map(Number);
    if (from > to) throw badParam('finish_quantum: from is after to');
    const limit = intParam(q, 'limit', 100, 1, 500);
    const cats = categoryMap();
    const rows = completed().filter((o) => o.completed_at >= from && o.completed_at <= to)
      .sort((a, b) => a.completed_at - b.completed_at || a.order_id - b.order_id);
    const list = rows.slice(0, limit).map((o) => {
      const row = orderRow(o);
      row.goods_list = row.goods_list.map((line) => ({ ...line, category_path: categoryPath(line.direct_category_id, cats) }));
      return row;
    });
    return ok({ data: { list, list_count: rows.length, finish_quantum: from + ',' + to, limit } });
  }

  return {
    load,
    routes: [
      ['GET', '/assist/goods-category-list', {}, categoryList],
      ['GET', '/assist/search-goods-list', {}, searchGoods],
      ['GET', '/inventory/goods/all-warehouse-stock', {}, answerable(warehouseStock)],
      ['POST', '/inventory/goods/calibration', {}, answerable(calibrate)],
      ['GET', '/inventory/goods/calibration/records', {}, answerable(calibrationRecords)],
      ['GET', '/webshop/delivery-driver/list', {}, driverList],
      ['GET', '/webshop/order/daily-summary', {}, dailySummary],
      ['GET', '/webshop/order/completion-alerts', {}, completionAlerts],
    ],
  };
};
