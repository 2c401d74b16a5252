-- Seed data of the business-server replacement (users, tenants, master data, value lists, print templates).
-- Every id and code column is text. Dates are TIMESTAMP (sent to the app as epoch millis).

CREATE TABLE clients (id VARCHAR(32) PRIMARY KEY, code VARCHAR(32), name VARCHAR(100), phone VARCHAR(50),
  mobile VARCHAR(50), phones VARCHAR(200), http VARCHAR(200), service_expiry TIMESTAMP,
  agent_rate INT, agent_min_amt DECIMAL(10,2));
CREATE TABLE orgs (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), code VARCHAR(32), name VARCHAR(100),
  parent_id VARCHAR(32), tree_level INT, full_name VARCHAR(300), phone VARCHAR(50), mobile VARCHAR(50), phones VARCHAR(200));
CREATE TABLE users (id VARCHAR(32) PRIMARY KEY, username VARCHAR(50) UNIQUE, mobile VARCHAR(20) UNIQUE,
  password VARCHAR(100), name VARCHAR(50));
-- one row per user and tenant: the user's defaults in that tenant
CREATE TABLE user_tenants (user_id VARCHAR(32), client_id VARCHAR(32), is_default INT, org_id VARCHAR(32),
  person_id VARCHAR(32), station_id VARCHAR(32), vehicle_id VARCHAR(32), sim_no VARCHAR(20), gps_no VARCHAR(30),
  PRIMARY KEY (user_id, client_id));
CREATE TABLE persons (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), code VARCHAR(32), name VARCHAR(50),
  username VARCHAR(50), owner_org_id VARCHAR(32), org_id VARCHAR(32), mobile VARCHAR(20));
CREATE TABLE stations (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), org_id VARCHAR(32), code VARCHAR(32),
  name VARCHAR(100), province_id VARCHAR(6), province_name VARCHAR(50), city_id VARCHAR(6), city_name VARCHAR(50),
  district_id VARCHAR(6), district_name VARCHAR(50), location_name VARCHAR(200), phones VARCHAR(200));
CREATE TABLE drivers (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), code VARCHAR(32), name VARCHAR(50),
  id_no VARCHAR(20), license_no VARCHAR(30), file_no VARCHAR(30), org_id VARCHAR(32));
CREATE TABLE vehicles (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), code VARCHAR(32), name VARCHAR(50),
  prim_driver_id VARCHAR(32), org_id VARCHAR(32));
CREATE TABLE carriers (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), code VARCHAR(32), name VARCHAR(100),
  org_id VARCHAR(32));
CREATE TABLE facilities (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), code VARCHAR(32), name VARCHAR(100),
  party_id VARCHAR(32), contact_id VARCHAR(32), contact_name VARCHAR(50), phones VARCHAR(200), org_id VARCHAR(32));
-- value lists; client_id NULL = shared by all tenants
CREATE TABLE lovs (lov_type VARCHAR(100), code VARCHAR(32), name VARCHAR(100), seq INT, client_id VARCHAR(32));
-- print templates; template_type 01 = order, 02 = label; body = the template JSON the app's PrintService reads
CREATE TABLE templates (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), name VARCHAR(100),
  template_type VARCHAR(2), body CLOB);
CREATE SEQUENCE seq_id START WITH 100000;

INSERT INTO clients VALUES
 ('1001', 'SUDA', '速达物流', '0755-86001234', '13800000001', '0755-86001234,13800000001', 'http://www.suda.example', TIMESTAMP '2099-12-31 23:59:59', 5, 2.00),
 ('1002', 'DFKY', '东方快运', '021-50801234', '13800000002', '021-50801234', 'http://www.dfky.example', TIMESTAMP '2099-12-31 23:59:59', 3, 1.50),
 ('1003', 'JCHY', '旧城货运', '020-38001234', '13800000003', '020-38001234', 'http://www.jchy.example', TIMESTAMP '2020-12-31 23:59:59', 5, 2.00);

INSERT INTO orgs VALUES
 ('2001', '1001', 'SD', '速达物流总部', NULL, 1, '速达物流总部', '0755-86001000', '13800001000', '0755-86001000'),
 ('2002', '1001', 'SDNS', '南山分部', '2001', 2, '速达物流总部/南山分部', '0755-86001001', '13800001001', '0755-86001001,13800001001'),
 ('2003', '1001', 'SDFT', '福田分部', '2001', 2, '速达物流总部/福田分部', '0755-83001002', '13800001002', '0755-83001002'),
 ('2101', '1002', 'DF', '东方快运上海公司', NULL, 1, '东方快运上海公司', '021-50801000', '13800002000', '021-50801000'),
 ('2102', '1002', 'DFPD', '浦东网点', '2101', 2, '东方快运上海公司/浦东网点', '021-50801001', '13800002001', '021-50801001'),
 ('2201', '1003', 'JC', '旧城货运总部', NULL, 1, '旧城货运总部', '020-38001000', '13800003000', '020-38001000'),
 ('2202', '1003', 'JCTH', '天河网点', '2201', 2, '旧城货运总部/天河网点', '020-38001001', '13800003001', '020-38001001');

INSERT INTO users VALUES
 ('9001', 'zhangsan', '13800138000', '123456', '张三'),
 ('9002', 'lisi', '13900139000', '654321', '李四'),
 ('9003', 'wangwu', '13700137000', '888888', '王五');

INSERT INTO user_tenants VALUES
 ('9001', '1001', 1, '2002', '4001', '3001', '5001', '1064800000001', 'GPS-SZ-0001'),
 ('9001', '1002', 0, '2102', '4101', '3101', '5101', '1064800000001', 'GPS-SH-0001'),
 ('9002', '1001', 1, '2003', '4002', '3002', NULL, '1064800000002', NULL),
 ('9003', '1003', 1, '2202', '4201', '3201', NULL, '1064800000003', NULL);

INSERT INTO persons VALUES
 ('4001', '1001', 'P001', '张三', 'zhangsan', '2002', '2002', '13800138000'),
 ('4002', '1001', 'P002', '李四', 'lisi', '2003', '2003', '13900139000'),
 ('4003', '1001', 'P003', '赵六', NULL, '2002', '2002', '13600136000'),
 ('4101', '1002', 'P001', '张三', 'zhangsan', '2102', '2102', '13800138000'),
 ('4102', '1002', 'P002', '钱七', NULL, '2102', '2102', '13500135000'),
 ('4201', '1003', 'P001', '王五', 'wangwu', '2202', '2202', '13700137000');

INSERT INTO stations VALUES
 ('3001', '1001', '2002', 'SZNS01', '南山科技园站', '440000', '广东省', '440300', '深圳市', '440305', '南山区', '科苑路15号', '0755-86001001'),
 ('3002', '1001', '2003', 'SZFT01', '福田车公庙站', '440000', '广东省', '440300', '深圳市', '440304', '福田区', '深南大道6008号', '0755-83001002'),
 ('3003', '1001', '2001', 'SZHQ01', '深圳总部站', '440000', '广东省', '440300', '深圳市', '440305', '南山区', '南海大道1001号', '0755-86001000'),
 ('3101', '1002', '2102', 'SHPD01', '浦东张江站', '310000', '上海市', '310100', '上海市', '310115', '浦东新区', '张江路88号', '021-50801001'),
 ('3102', '1002', '2101', 'SHHQ01', '上海总部站', '310000', '上海市', '310100', '上海市', '310115', '浦东新区', '世纪大道100号', '021-50801000'),
 ('3201', '1003', '2202', 'GZTH01', '天河站', '440000', '广东省', '440100', '广州市', '440106', '天河区', '天河路385号', '020-38001001');

INSERT INTO drivers VALUES
 ('6001', '1001', 'D001', '孙师傅', '440305198001011234', '440300100001', 'DA0001', '2002'),
 ('6002', '1001', 'D002', '周师傅', '440304198502023456', '440300100002', 'DA0002', '2003'),
 ('6101', '1002', 'D001', '吴师傅', '310115197803035678', '310100200001', 'DA1001', '2102');

INSERT INTO vehicles VALUES
 ('5001', '1001', 'V001', '粤B12345', '6001', '2002'),
 ('5002', '1001', 'V002', '粤B67890', '6002', '2003'),
 ('5101', '1002', 'V001', '沪A12345', '6101', '2102');

INSERT INTO carriers VALUES
 ('7001', '1001', 'C001', '顺路干线运输公司', '2001'),
 ('7002', '1001', 'C002', '南方专线物流', '2001'),
 ('7101', '1002', 'C001', '长江联运', '2101');

INSERT INTO facilities VALUES
 ('8001', '1001', 'F001', '顺路广州站', '7001', '8501', '陈经理', '020-38880001', '2001'),
 ('8002', '1001', 'F002', '顺路东莞站', '7001', '8502', '刘主管', '0769-22880002', '2001'),
 ('8003', '1001', 'F003', '南方专线长沙站', '7002', '8503', '黄经理', '0731-88880003', '2001'),
 ('8101', '1002', 'F001', '长江联运南京站', '7101', '8504', '许经理', '025-66880001', '2101');

INSERT INTO lovs VALUES
 ('ilms.ScanItem.scan_type', '05', '收件', 1, NULL),
 ('ilms.ScanItem.scan_type', '10', '收寄', 2, NULL),
 ('ilms.ScanItem.scan_type', '14', '发件', 3, NULL),
 ('ilms.ScanItem.scan_type', '18', '到件', 4, NULL),
 ('ilms.ScanItem.scan_type', '25', '转运', 5, NULL),
 ('ilms.ScanItem.scan_type', '26', '派件', 6, NULL),
 ('ilms.ScanItem.scan_type', '30', '滞留', 7, NULL),
 ('ilms.ScanItem.scan_type', '36', '装袋', 8, NULL),
 ('ilms.ScanItem.scan_type', '38', '拆袋', 9, NULL),
 ('ems.ExceptionInfo.exp_type', '01', '破损', 1, NULL),
 ('ems.ExceptionInfo.exp_type', '02', '丢失', 2, NULL),
 ('ems.ExceptionInfo.exp_type', '03', '地址错误', 3, NULL),
 ('ems.ExceptionInfo.exp_type', '04', '收件人拒收', 4, NULL),
 ('ems.ExceptionInfo.exp_type', '05', '联系不上收件人', 5, NULL),
 ('ems.ExceptionInfo.exp_type', '99', '其他', 99, NULL),
 ('ems.ExceptionInfo.exp_type', '06', '冷链温度异常', 6, '1002');

INSERT INTO templates VALUES
 ('1201', '1001', '速达标准托运单', '01', '{"offset_x":0,"offset_y":0,"width":100,"height":150,
  "lines":[{"line_width":2,"x1":0,"y1":20,"x2":100,"y2":20},{"line_width":1,"x1":0,"y1":80,"x2":100,"y2":80}],
  "items":[{"code":"client_name","eg":"速达物流","font_name":"宋体","font_size":4,"is_bold":true,"x":5,"y":5},
   {"code":"order_no","eg":"SZ20240001","font_size":3,"x":5,"y":25,"format":"barcode","barcode":"128"},
   {"code":"origin_station_name","eg":"南山科技园站","font_size":3,"x":5,"y":50},
   {"code":"dest_station_name","eg":"浦东张江站","font_size":3,"x":55,"y":50},
   {"code":"cargo_name","eg":"日用品","font_size":3,"x":5,"y":60},
   {"code":"total_amt","eg":"25.00","font_size":3,"is_italic":false,"is_underline":true,"x":55,"y":60},
   {"code":"client_http","eg":"http://www.suda.example","font_size":2,"x":5,"y":85}]}'),
 ('1202', '1001', '速达标准标签', '02', '{"offset_x":0,"offset_y":0,"width":75,"height":50,
  "lines":[{"line_width":1,"x1":0,"y1":15,"x2":75,"y2":15}],
  "items":[{"code":"order_no","eg":"SZ20240001","font_size":3,"x":3,"y":2,"format":"barcode","barcode":"128"},
   {"code":"dest_station_name","eg":"浦东张江站","font_size":5,"is_bold":true,"x":3,"y":20},
   {"code":"pack_qty","eg":"1","font_size":3,"x":3,"y":35},
   {"code":"label_title_forLabel","eg":"速达物流","font_size":3,"x":40,"y":35}]}'),
 ('1211', '1002', '东方快运托运单', '01', '{"offset_x":1.5,"offset_y":0,"width":100,"height":120,
  "lines":[{"line_width":2,"x1":0,"y1":18,"x2":100,"y2":18}],
  "items":[{"code":"client_name","eg":"东方快运","font_size":4,"is_bold":true,"x":5,"y":4},
   {"code":"order_no","eg":"SH20240001","font_size":3,"x":5,"y":22,"format":"barcode","barcode":"128"}]}');
