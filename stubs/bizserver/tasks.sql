-- Seed of the business-server replacement, task tab: the couriers' order tasks, the order attachments
-- (photos) and the uploaded files. The orders live in lms_order, the order-entry table (orders.sql, run
-- before this script); the task columns are added here.
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS delivery_man_id VARCHAR(32);
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS demand_pickup_time TIMESTAMP;
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS demand_arrival_date TIMESTAMP;
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS receipt_man_name VARCHAR(50);
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS receipt_date TIMESTAMP;
ALTER TABLE lms_order ADD COLUMN IF NOT EXISTS receipt_description VARCHAR(200);

-- photos kept with an owner (owner_type ilms.LmsOrder, owner_id = order id); trx_type Pickup or Receipt
CREATE TABLE attachments (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), owner_type VARCHAR(50),
  owner_id VARCHAR(32), trx_type VARCHAR(20), image_thumb_url VARCHAR(300), image_origin_url VARCHAR(300),
  filename VARCHAR(200), origin_filename VARCHAR(200), file_size BIGINT, upload_date TIMESTAMP, created_by VARCHAR(50));
-- files posted to /bizweb/uploadfile, served under /upload/<f_path>
CREATE TABLE uploaded_files (f_path VARCHAR(300) PRIMARY KEY, f_name VARCHAR(200), f_size BIGINT,
  f_upload_time TIMESTAMP, content VARBINARY);

-- client 1001 速达物流: courier 张三 (person 4001, user zhangsan); 赵六 (4003) is another courier
INSERT INTO lms_order (id, client_id, order_no, order_date, status, status_name, pickup_man_id, delivery_man_id,
  origin_contact_name, origin_phones, origin_region_name, origin_location_name, origin_city_name,
  dest_contact_name, dest_phones, dest_region_name, dest_location_name, dest_city_name,
  cargo_name, pack_qty, gross_weight, volume, demand_pickup_time, demand_arrival_date) VALUES
 ('60001', '1001', 'SD2026120001', TIMESTAMP '2026-12-14 08:01:00', '030', '新任务', '4001', NULL, '陈一', '13811110001', '深圳市.南山区', '科苑路8号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '日用品', 3, 12.5, 0.2, TIMESTAMP '2026-12-14 10:00:00', TIMESTAMP '2026-12-17 18:00:00'),
 ('60002', '1001', 'SD2026120002', TIMESTAMP '2026-12-14 08:02:00', '030', '新任务', '4001', NULL, '林二', '13811110002', '深圳市.福田区', '华强北路1号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '电子配件', 1, 2.0, 0.01, TIMESTAMP '2026-12-14 11:00:00', TIMESTAMP '2026-12-16 18:00:00'),
 ('60003', '1001', 'SD2026120003', TIMESTAMP '2026-12-14 08:03:00', '030', '新任务', '4001', NULL, '何三', '13811110003', '深圳市.南山区', '南海大道20号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '书籍', 2, 8.0, 0.05, TIMESTAMP '2026-12-14 11:30:00', NULL),
 ('60004', '1001', 'SD2026120004', TIMESTAMP '2026-12-14 08:04:00', '030', '新任务', '4001', NULL, '郑四', '13811110004', '深圳市.南山区', '后海大道5号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '服装', 4, 6.0, 0.1, NULL, NULL),
 ('60005', '1001', 'SD2026120005', TIMESTAMP '2026-12-14 08:05:00', '030', '新任务', '4001', NULL, '冯五', '13811110005', '深圳市.福田区', '福华路9号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '茶叶', 2, 3.0, 0.02, NULL, NULL),
 ('60006', '1001', 'SD2026120006', TIMESTAMP '2026-12-14 08:06:00', '030', '新任务', '4001', NULL, '褚六', '13811110006', '深圳市.南山区', '科苑路15号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '玩具', 5, 10.0, 0.3, NULL, NULL),
 ('60007', '1001', 'SD2026120007', TIMESTAMP '2026-12-14 08:07:00', '030', '新任务', '4001', NULL, '卫七', '13811110007', '深圳市.南山区', '高新南一道3号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '药品', 1, 1.0, 0.01, NULL, NULL),
 ('60008', '1001', 'SD2026120008', TIMESTAMP '2026-12-14 08:08:00', '030', '新任务', '4001', NULL, '蒋八', '13811110008', '深圳市.福田区', '深南大道6008号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '文具', 3, 4.0, 0.03, NULL, NULL),
 ('60009', '1001', 'SD2026120009', TIMESTAMP '2026-12-14 08:09:00', '030', '新任务', '4001', NULL, '沈九', '13811110009', '深圳市.南山区', '学府路2号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '食品', 6, 15.0, 0.4, NULL, NULL),
 ('60010', '1001', 'SD2026120010', TIMESTAMP '2026-12-14 08:10:00', '030', '新任务', '4001', NULL, '韩十', '13811110010', '深圳市.南山区', '沙河西路7号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '鞋子', 2, 2.5, 0.04, NULL, NULL),
 ('60011', '1001', 'SD2026120011', TIMESTAMP '2026-12-14 08:11:00', '030', '新任务', '4001', NULL, '杨十一', '13811110011', '深圳市.福田区', '益田路1号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '灯具', 1, 5.0, 0.06, NULL, NULL),
 ('60012', '1001', 'SD2026120012', TIMESTAMP '2026-12-14 08:12:00', '030', '新任务', '4001', NULL, '朱十二', '13811110012', '深圳市.南山区', '蛇口路4号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '五金', 7, 20.0, 0.2, NULL, NULL),
 ('60021', '1001', 'SD2026120021', TIMESTAMP '2026-12-14 07:21:00', '035', '取件中', '4001', NULL, '秦二一', '13811110021', '深圳市.南山区', '科苑路8号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '日用品', 2, 5.0, 0.05, TIMESTAMP '2026-12-14 09:00:00', NULL),
 ('60022', '1001', 'SD2026120022', TIMESTAMP '2026-12-14 07:22:00', '035', '取件中', '4001', NULL, '尤二二', '13811110022', '深圳市.福田区', '华强北路1号', '深圳市', '周四', '13922220004', '广州市.天河区', '天河路200号', '广州市', '文件', 1, 0.5, 0.01, TIMESTAMP '2026-12-14 09:30:00', NULL),
 ('60031', '1001', 'SD2026120031', TIMESTAMP '2026-12-13 15:31:00', '240', '派送中', '4003', '4001', '许三一', '13811110031', '上海市.浦东新区', '张江路88号', '上海市', '吕三一', '13922220031', '深圳市.南山区', '科苑路15号', '深圳市', '家电', 1, 30.0, 0.5, NULL, TIMESTAMP '2026-12-15 12:00:00'),
 ('60032', '1001', 'SD2026120032', TIMESTAMP '2026-12-13 15:32:00', '330', '待派送', '4003', '4001', '何三二', '13811110032', '广州市.天河区', '天河路385号', '广州市', '施三二', '13922220032', '深圳市.南山区', '南海大道1001号', '深圳市', '被褥', 2, 8.0, 0.4, NULL, TIMESTAMP '2026-12-15 18:00:00'),
 ('60041', '1001', 'SD2026120041', TIMESTAMP '2026-12-12 10:41:00', '040', '已取件', '4001', NULL, '孔四一', '13811110041', '深圳市.南山区', '科苑路8号', '深圳市', '黄三', '13922220003', '上海市.浦东新区', '张江路100号', '上海市', '日用品', 1, 2.0, 0.02, NULL, NULL),
 ('60042', '1001', 'SD2026120042', TIMESTAMP '2026-12-11 10:42:00', '370', '已签收', '4003', '4001', '曹四二', '13811110042', '上海市.浦东新区', '张江路88号', '上海市', '严四二', '13922220042', '深圳市.福田区', '深南大道6008号', '深圳市', '书籍', 1, 1.5, 0.01, NULL, NULL),
 ('60051', '1001', 'SD2026120051', TIMESTAMP '2026-12-14 08:51:00', '030', '新任务', '4003', NULL, '华五一', '13811110051', '深圳市.南山区', '科苑路8号', '深圳市', '金五一', '13922220051', '上海市.浦东新区', '张江路100号', '上海市', '日用品', 1, 1.0, 0.01, NULL, NULL);

-- the tasks are orders placed by customers: company pickup, door delivery, paid on pickup, no receipt back
UPDATE lms_order SET origin_party_name = origin_contact_name, dest_party_name = dest_contact_name,
  origin_service = '30', origin_service_name = '公司提货', dest_service = '32', dest_service_name = '送货上门',
  cust_doc_type = '90', cust_doc_type_name = '无需回单',
  settle_type = '01', settle_type_name = '现付', pack_mode = 'ZX', pack_mode_name = '纸箱',
  freight_amt = 10 + 2 * pack_qty, total_amt = 10 + 2 * pack_qty, prepaid_amt = 10 + 2 * pack_qty WHERE id LIKE '600%';
UPDATE lms_order SET origin_province_id = '440000', origin_province_name = '广东省', origin_city_id = '440300', origin_district_id = '440305', origin_district_name = '南山区' WHERE origin_region_name = '深圳市.南山区' AND id LIKE '600%';
UPDATE lms_order SET origin_province_id = '440000', origin_province_name = '广东省', origin_city_id = '440300', origin_district_id = '440304', origin_district_name = '福田区' WHERE origin_region_name = '深圳市.福田区' AND id LIKE '600%';
UPDATE lms_order SET origin_province_id = '310000', origin_province_name = '上海市', origin_city_id = '310100', origin_district_id = '310115', origin_district_name = '浦东新区' WHERE origin_region_name = '上海市.浦东新区' AND id LIKE '600%';
UPDATE lms_order SET origin_province_id = '440000', origin_province_name = '广东省', origin_city_id = '440100', origin_district_id = '440106', origin_district_name = '天河区' WHERE origin_region_name = '广州市.天河区' AND id LIKE '600%';
UPDATE lms_order SET dest_province_id = '440000', dest_province_name = '广东省', dest_city_id = '440300', dest_district_id = '440305', dest_district_name = '南山区' WHERE dest_region_name = '深圳市.南山区' AND id LIKE '600%';
UPDATE lms_order SET dest_province_id = '440000', dest_province_name = '广东省', dest_city_id = '440300', dest_district_id = '440304', dest_district_name = '福田区' WHERE dest_region_name = '深圳市.福田区' AND id LIKE '600%';
UPDATE lms_order SET dest_province_id = '310000', dest_province_name = '上海市', dest_city_id = '310100', dest_district_id = '310115', dest_district_name = '浦东新区' WHERE dest_region_name = '上海市.浦东新区' AND id LIKE '600%';
UPDATE lms_order SET dest_province_id = '440000', dest_province_name = '广东省', dest_city_id = '440100', dest_district_id = '440106', dest_district_name = '天河区' WHERE dest_region_name = '广州市.天河区' AND id LIKE '600%';
