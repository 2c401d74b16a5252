-- Seed of the business-server replacement, query tab: order reminders, pickup times, freight rates and
-- station positions, and the query screens' sample orders in the order-entry table lms_order (orders.sql)
-- with their history in the scan area's order_statuses and scans (scan.sql). Dates are relative to the day
-- the server starts.
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS cust_self VARCHAR(1);
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS pickup_receipt_date TIMESTAMP;
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS pickup_date TIMESTAMP;

-- reminders (催单) a customer made about an order
CREATE TABLE order_reminds (id VARCHAR(32) PRIMARY KEY, order_id VARCHAR(32), remind_type VARCHAR(3),
  remind_type_name VARCHAR(20), remind_date TIMESTAMP, description VARCHAR(200));
-- freight rates between two regions (district or city ids); qtyNN/rateNN: continuation brackets up to qtyNN kg
CREATE TABLE freight_rates (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), origin_geo_id VARCHAR(6), dest_geo_id VARCHAR(6),
  wt_rate DECIMAL(10,2), vol_rate DECIMAL(10,2), min_qty DECIMAL(10,2), min_amt DECIMAL(10,2),
  qty01 DECIMAL(10,2) DEFAULT 0, rate01 DECIMAL(10,2) DEFAULT 0, qty02 DECIMAL(10,2) DEFAULT 0, rate02 DECIMAL(10,2) DEFAULT 0,
  qty03 DECIMAL(10,2) DEFAULT 0, rate03 DECIMAL(10,2) DEFAULT 0, qty04 DECIMAL(10,2) DEFAULT 0, rate04 DECIMAL(10,2) DEFAULT 0,
  qty05 DECIMAL(10,2) DEFAULT 0, rate05 DECIMAL(10,2) DEFAULT 0, qty06 DECIMAL(10,2) DEFAULT 0, rate06 DECIMAL(10,2) DEFAULT 0,
  qty07 DECIMAL(10,2) DEFAULT 0, rate07 DECIMAL(10,2) DEFAULT 0, qty08 DECIMAL(10,2) DEFAULT 0, rate08 DECIMAL(10,2) DEFAULT 0,
  qty09 DECIMAL(10,2) DEFAULT 0, rate09 DECIMAL(10,2) DEFAULT 0, qty10 DECIMAL(10,2) DEFAULT 0, rate10 DECIMAL(10,2) DEFAULT 0,
  km DECIMAL(10,1), transit_time INT);
-- map position of each station
CREATE TABLE station_geo (station_id VARCHAR(32) PRIMARY KEY, latitude DECIMAL(10,6), longitude DECIMAL(10,6));

-- the order list's rows: the station of an order is its origin station
CREATE VIEW order_query AS SELECT o.*, o.origin_station_id AS station_id FROM lms_order o;
CREATE VIEW order_remind_list AS SELECT r.id, o.order_no, o.order_date, r.remind_type_name, r.remind_date, r.description,
  o.client_id FROM order_reminds r JOIN lms_order o ON o.id = r.order_id;
-- hours from order to acceptance, from acceptance to pickup, and in all
CREATE VIEW order_pickup_times AS SELECT o.id, o.order_no, o.order_date, o.status_name, o.origin_party_name,
  o.pickup_receipt_date, o.pickup_date, o.client_id,
  DATEDIFF(MINUTE, o.order_date, o.pickup_receipt_date) / 60.0 AS pickup_receipt_times,
  DATEDIFF(MINUTE, o.pickup_receipt_date, o.pickup_date) / 60.0 AS pickup_times,
  DATEDIFF(MINUTE, o.order_date, o.pickup_date) / 60.0 AS pickup_total_times FROM lms_order o;

INSERT INTO lms_order (id, client_id, order_no, order_date, status, status_name, origin_station_id, origin_station_name,
  origin_party_name, origin_phones, origin_region_name, dest_party_name, dest_phones, dest_region_name, cargo_name, pack_qty,
  cust_self, pickup_receipt_date, pickup_date) VALUES
 ('9501', '1001', 'SD20260001', DATEADD(MINUTE, 540 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '370', '已签收', '3001', '南山科技园站',
  '陈一', '13811110001', '深圳市.南山区', '黄三', '13922220003', '上海市.浦东新区', '日用品', 2, NULL,
  DATEADD(MINUTE, 570 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD(MINUTE, 660 - 1440, CAST(CURRENT_DATE AS TIMESTAMP))),
 ('9502', '1001', 'SD20260002', DATEADD(MINUTE, 480, CAST(CURRENT_DATE AS TIMESTAMP)), '040', '已取件', '3001', '南山科技园站',
  '林二', '13811110002', '深圳市.福田区', '周四', '13922220004', '广州市.天河区', '文件', 1, NULL,
  DATEADD(MINUTE, 495, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD(MINUTE, 585, CAST(CURRENT_DATE AS TIMESTAMP))),
 ('9503', '1001', 'SD20260003', DATEADD(MINUTE, 600, CAST(CURRENT_DATE AS TIMESTAMP)), '030', '新任务', '3001', '南山科技园站',
  '陈一', '13811110001', '深圳市.南山区', '吴五', '13922220005', '深圳市.罗湖区', '电子产品', 1, NULL, NULL, NULL),
 ('9504', '1001', 'SD20260004', DATEADD(MINUTE, 600 - 3 * 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '035', '取件中', '3002', '福田车公庙站',
  '林二', '13811110002', '深圳市.福田区', '黄三', '13922220003', '上海市.浦东新区', '服装', 3, NULL,
  DATEADD(MINUTE, 720 - 3 * 1440, CAST(CURRENT_DATE AS TIMESTAMP)), NULL),
 ('9505', '1001', 'SD20260005', DATEADD(MINUTE, 540 - 2 * 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '000', '新增', '3001', '南山科技园站',
  '会员自助', '13811110009', '深圳市.南山区', '黄三', '13922220003', '上海市.浦东新区', '礼品', 1, '1', NULL, NULL),
 ('9601', '1002', 'DF20260001', DATEADD(MINUTE, 540, CAST(CURRENT_DATE AS TIMESTAMP)), '000', '新增', '3101', '浦东张江站',
  '东方客户', '13833330001', '上海市.浦东新区', '南京客户', '13833330002', '南京市.玄武区', '机械配件', 5, NULL, NULL, NULL);
-- twelve more new orders of the Nanshan station, one a day from 30 to 41 days back (the lists' pages)
INSERT INTO lms_order (id, client_id, order_no, order_date, status, status_name, origin_station_id, origin_station_name,
  origin_party_name, origin_phones, origin_region_name, dest_party_name, dest_phones, dest_region_name, cargo_name, pack_qty)
 SELECT CAST(9510 + x AS VARCHAR), '1001', 'SD2026N' || LPAD(CAST(x AS VARCHAR), 3, '0'),
  DATEADD(MINUTE, 720 - (29 + x) * 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '000', '新增', '3001', '南山科技园站',
  '陈一', '13811110001', '深圳市.南山区', '周四', '13922220004', '广州市.天河区', '日用品', 1 FROM SYSTEM_RANGE(1, 12);

INSERT INTO order_statuses (id, client_id, order_id, handle_time, status, status_name, description) VALUES
 ('9701', '1001', '9501', DATEADD(MINUTE, 540 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '000', '新增', '客户已下单'),
 ('9702', '1001', '9501', DATEADD(MINUTE, 570 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '035', '取件中', '快递员张三已接单，正在取件'),
 ('9703', '1001', '9501', DATEADD(MINUTE, 630, CAST(CURRENT_DATE AS TIMESTAMP)), '370', '已签收', '已签收，签收人：黄三'),
 ('9704', '1001', '9502', DATEADD(MINUTE, 480, CAST(CURRENT_DATE AS TIMESTAMP)), '000', '新增', '客户已下单');
INSERT INTO scans (id, client_id, order_no, scan_time, scan_type, scan_type_name, station_name, description) VALUES
 ('9801', '1001', 'SD20260001', DATEADD(MINUTE, 660 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '05', '收件', '南山科技园站', '已收件'),
 ('9802', '1001', 'SD20260001', DATEADD(MINUTE, 900 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '14', '发件', '南山科技园站', '已发往上海'),
 ('9803', '1001', 'SD20260001', DATEADD(MINUTE, 360, CAST(CURRENT_DATE AS TIMESTAMP)), '18', '到件', '浦东张江站', '已到达'),
 ('9804', '1001', 'SD20260001', DATEADD(MINUTE, 480, CAST(CURRENT_DATE AS TIMESTAMP)), '26', '派件', '浦东张江站', '派送中'),
 ('9805', '1001', 'SD20260002', DATEADD(MINUTE, 585, CAST(CURRENT_DATE AS TIMESTAMP)), '05', '收件', '南山科技园站', '已收件');

INSERT INTO order_reminds VALUES
 ('9901', '9501', '01', '催取件', DATEADD(MINUTE, 560 - 1440, CAST(CURRENT_DATE AS TIMESTAMP)), '请尽快上门取件'),
 ('9902', '9502', '01', '催取件', DATEADD(MINUTE, 490, CAST(CURRENT_DATE AS TIMESTAMP)), '十点前要发出'),
 ('9903', '9503', '02', '催派送', DATEADD(MINUTE, 660, CAST(CURRENT_DATE AS TIMESTAMP)), NULL),
 ('9904', '9504', NULL, NULL, DATEADD(MINUTE, 540, CAST(CURRENT_DATE AS TIMESTAMP)), '三天了还没取件');

INSERT INTO freight_rates (id, client_id, origin_geo_id, dest_geo_id, wt_rate, vol_rate, min_qty, min_amt,
  qty01, rate01, qty02, rate02, km, transit_time) VALUES
 ('9951', '1001', '440305', '310115', 2.5, 380, 3, 12, 20, 3.0, 100, 2.5, 1480, 3),
 ('9952', '1001', '440300', '440100', 1.2, 200, 5, 10, 50, 1.5, 0, 0, 140, 1),
 ('9953', '1002', '310100', '320100', 1.0, 150, 5, 8, 0, 0, 0, 0, 300, 1);

INSERT INTO station_geo VALUES
 ('3001', 22.540500, 113.952500), ('3002', 22.536500, 114.023700), ('3003', 22.517000, 113.931000),
 ('3101', 31.203500, 121.590000), ('3102', 31.235000, 121.506000), ('3201', 23.137000, 113.327000);

-- the order entry's fields of these orders (as the editors save them)
UPDATE lms_order SET pack_mode = 'ZX', pack_mode_name = '纸箱', settle_type = '01', settle_type_name = '寄付',
  cust_doc_type = '90', cust_doc_type_name = '无需回单', dest_service = '32', dest_service_name = '送货上门',
  origin_service = '30', origin_service_name = '标准快递', freight_amt = 12 * pack_qty, total_amt = 12 * pack_qty,
  origin_location_name = '科苑路8号', dest_location_name = '张江路100号'
  WHERE id IN ('9501', '9502', '9503', '9504', '9505', '9601') OR id BETWEEN '9511' AND '9522';
UPDATE lms_order SET origin_province_id = '440000', origin_province_name = '广东省', origin_city_id = '440300',
  origin_city_name = '深圳市', origin_district_id = '440305', origin_district_name = '南山区', origin_region_id = '440305',
  dest_province_id = '310000', dest_province_name = '上海市', dest_city_id = '310100', dest_city_name = '上海市',
  dest_district_id = '310115', dest_district_name = '浦东新区', dest_region_id = '310115',
  dest_station_id = '3101', dest_station_name = '浦东张江站', gross_weight = 6.5 WHERE id = '9501';
