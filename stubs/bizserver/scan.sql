-- Seed of the business-server replacement, scans area: what api.ScanService stores from the app's uploads
-- (scans, receipts, problem parcels), and the customer orders of ilms.CustOrder / api.OrderService that the
-- PDA caches for pickup, with their status log. Local ids of the device are kept in local_id (the app deletes accepted ones).
CREATE TABLE scans (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), org_id VARCHAR(32), local_id BIGINT,
  device_no VARCHAR(40), sim_no VARCHAR(30), username VARCHAR(40), scan_time TIMESTAMP NOT NULL,
  scan_type VARCHAR(20) NOT NULL, scan_type_name VARCHAR(30), order_no VARCHAR(30) NOT NULL, order_id VARCHAR(36),
  bag_no VARCHAR(30), barcodes VARCHAR(2000), barcodes_qty INT, qty INT, is_summary INT, in_out INT,
  gross_weight DECIMAL(16,4), description VARCHAR(200),
  departure_station_id VARCHAR(36), departure_station_name VARCHAR(60), arrival_station_id VARCHAR(36),
  arrival_station_name VARCHAR(60), station_id VARCHAR(36), station_name VARCHAR(60),
  transfer_mode VARCHAR(20), transfer_mode_name VARCHAR(30), vehicle_id VARCHAR(36), vehicle_name VARCHAR(40),
  driver_id VARCHAR(36), driver_name VARCHAR(40), schedule_no VARCHAR(20), trip_id VARCHAR(36), trip_no VARCHAR(30),
  carrier_id VARCHAR(36), carrier_name VARCHAR(100), carrier_station_id VARCHAR(36), carrier_station_name VARCHAR(100),
  carrier_order_no VARCHAR(40), carrier_contact VARCHAR(60), carrier_phone VARCHAR(100),
  scan_man_id VARCHAR(36), scan_man_name VARCHAR(60), obj_type VARCHAR(20), created_time TIMESTAMP);
CREATE TABLE receipts (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), local_id BIGINT, device_no VARCHAR(40),
  sim_no VARCHAR(30), username VARCHAR(40), order_no VARCHAR(30) NOT NULL, order_id VARCHAR(36),
  station_id VARCHAR(36), station_name VARCHAR(60), receipt_date TIMESTAMP NOT NULL, receipt_man_name VARCHAR(60),
  receipt_status VARCHAR(2), receipt_status_name VARCHAR(20), driver_id VARCHAR(36), driver_name VARCHAR(60),
  description VARCHAR(200), images VARCHAR(2000), created_time TIMESTAMP);
-- handle_date: when the problem parcel was registered (the device's scan_time)
CREATE TABLE exceptions (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), local_id BIGINT, device_no VARCHAR(40),
  sim_no VARCHAR(30), username VARCHAR(40), order_no VARCHAR(30) NOT NULL, order_id VARCHAR(36),
  driver_id VARCHAR(36), driver_name VARCHAR(60), exp_type VARCHAR(20) NOT NULL, exp_type_name VARCHAR(60),
  description VARCHAR(200), recv_org_id VARCHAR(36), recv_org_name VARCHAR(100), priority_level VARCHAR(2),
  priority_level_name VARCHAR(20), scan_time TIMESTAMP NOT NULL, handle_date TIMESTAMP, status VARCHAR(2),
  status_name VARCHAR(20), created_time TIMESTAMP);
-- status 010 下单 (from a member), 030 新任务 (assigned to pickup_man_id), 035 取件中, 040 已取件, ...
CREATE TABLE cust_orders (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), org_id VARCHAR(32),
  code VARCHAR(30), order_no VARCHAR(30), order_date TIMESTAMP, trx_station_id VARCHAR(32), trx_station_name VARCHAR(100),
  origin_party_id VARCHAR(32), origin_party_name VARCHAR(100), origin_location_id VARCHAR(32), origin_location_name VARCHAR(200),
  origin_contact_id VARCHAR(32), origin_contact_name VARCHAR(50), origin_phones VARCHAR(100),
  dest_party_id VARCHAR(32), dest_party_name VARCHAR(100), dest_location_id VARCHAR(32), dest_location_name VARCHAR(200),
  dest_contact_id VARCHAR(32), dest_contact_name VARCHAR(50), dest_phones VARCHAR(100),
  need_pickup BOOLEAN, pickup_man_id VARCHAR(32), pickup_man_name VARCHAR(50),
  origin_station_id VARCHAR(32), origin_station_name VARCHAR(100), dest_station_id VARCHAR(32), dest_station_name VARCHAR(100),
  description VARCHAR(500), demand_pickup_time TIMESTAMP, pickup_time TIMESTAMP,
  delivery_man_id VARCHAR(32), delivery_man_name VARCHAR(50), delivery_date TIMESTAMP,
  receipt_man VARCHAR(50), receipt_desc VARCHAR(200), receipt_date TIMESTAMP,
  cargo_name VARCHAR(100), product_type VARCHAR(10), product_type_name VARCHAR(30), ems_type VARCHAR(10), ems_type_name VARCHAR(30),
  gross_weight DECIMAL(12,3), pack_qty DECIMAL(10,2), freight_amt DECIMAL(12,2), agent_amt DECIMAL(12,2),
  insurance_value DECIMAL(12,2), insurance_rate DECIMAL(8,4), insurance_amt DECIMAL(12,2), other_amt DECIMAL(12,2),
  total_amt DECIMAL(12,2), prepaid_amt DECIMAL(12,2), arrival_amt DECIMAL(12,2),
  status VARCHAR(3), status_name VARCHAR(20), created_by VARCHAR(50), created_time TIMESTAMP,
  CONSTRAINT idx_cust_order_code UNIQUE (client_id, code));
CREATE TABLE order_statuses (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), local_id BIGINT, device_no VARCHAR(40),
  sim_no VARCHAR(30), username VARCHAR(40), order_id VARCHAR(36) NOT NULL, handle_time TIMESTAMP, handler VARCHAR(30),
  op VARCHAR(30), op_name VARCHAR(40), status VARCHAR(20), status_name VARCHAR(40), description VARCHAR(200),
  attrs VARCHAR(200), created_time TIMESTAMP);

INSERT INTO cust_orders (id, client_id, org_id, code, order_no, order_date, origin_contact_name, origin_phones,
  origin_location_name, dest_contact_name, dest_phones, dest_location_name, need_pickup, pickup_man_id, pickup_man_name,
  demand_pickup_time, cargo_name, gross_weight, pack_qty, freight_amt, total_amt, status, status_name) VALUES
 ('60001', '1001', '2002', 'WD1001', 'SD880001', TIMESTAMP '2026-12-14 09:30:00', '林先生', '13600001111',
  '南山区科技园南区8栋', '何小姐', '13700002222', '广州市天河区体育西路1号', TRUE, '4001', '张三',
  TIMESTAMP '2026-12-15 14:00:00', '服装', 3.500, 2, 18.00, 18.00, '030', '新任务'),
 ('60002', '1001', '2002', 'WD1002', 'SD880002', TIMESTAMP '2026-12-14 10:05:00', '陈女士', '13600003333',
  '南山区蛇口工业七路', '郑先生', '13900004444', '东莞市南城区宏图路', TRUE, '4001', '张三',
  TIMESTAMP '2026-12-15 16:00:00', '电子配件', 1.200, 1, 12.00, 12.00, '030', '新任务'),
 ('60003', '1001', '2002', 'WD1003', 'SD880003', TIMESTAMP '2026-12-13 15:20:00', '黄先生', '13600005555',
  '南山区后海大道', '吴女士', '13500006666', '长沙市岳麓区', TRUE, '4001', '张三',
  TIMESTAMP '2026-12-13 17:00:00', '文件', 0.500, 1, 10.00, 10.00, '040', '已取件'),
 ('60004', '1001', '2002', 'WD1004', 'SD880004', TIMESTAMP '2026-12-14 11:00:00', '杨先生', '13600007777',
  '南山区西丽', '孔女士', '13500008888', '深圳市福田区', TRUE, '4003', '赵六',
  TIMESTAMP '2026-12-15 10:00:00', '食品', 5.000, 3, 20.00, 20.00, '030', '新任务'),
 ('61001', '1002', '2102', 'WD2001', 'DF990001', TIMESTAMP '2026-12-14 09:00:00', '徐先生', '13600009999',
  '浦东新区张江', '马女士', '13500001010', '南京市鼓楼区', TRUE, '4101', '张三',
  TIMESTAMP '2026-12-15 15:00:00', '日用品', 2.000, 1, 15.00, 15.00, '030', '新任务');
