#!/usr/bin/env bash
# Starts on this machine the servers that the tests and the web app use, each on localhost at the port
# that application.properties names: MariaDB, Redis, RabbitMQ, a single-node Kafka broker (KRaft), the
# console stand-in (stubs/console) and, on 127.0.0.1:443, the WeChat API stand-in (stubs/wechat). As root
# on Debian; installs what is missing; a server that already answers is left alone, so it can be run again.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=/tmp/icode-services
mkdir -p "$RUN"

missing=()
for p in mariadb-server mariadb-client redis-server rabbitmq-server; do
	dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

wait_for() {
	for _ in $(seq 1 180); do
		if eval "$2" >/dev/null 2>&1; then return 0; fi
		sleep 1
	done
	echo "services: $1 did not start, see $RUN" >&2
	exit 1
}
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
start() { local name=$1; shift; setsid nohup "$@" </dev/null >>"$RUN/$name.log" 2>&1 & }

# MariaDB: table names folded to lower case, as the code upper-cases them
if ! mysqladmin ping --silent >/dev/null 2>&1; then
	printf '[mysqld]\nlower_case_table_names=1\nbind-address=127.0.0.1\n' > /etc/mysql/mariadb.conf.d/99-icode.cnf
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	start mariadb mysqld_safe
	wait_for MariaDB "mysqladmin ping --silent"
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS icode_app CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS icode_default CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS icode_other CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'icode'@'localhost' IDENTIFIED BY 'icode';
CREATE USER IF NOT EXISTS 'icode'@'127.0.0.1' IDENTIFIED BY 'icode';
GRANT ALL ON icode_app.* TO 'icode'@'localhost', 'icode'@'127.0.0.1';
GRANT ALL ON icode_default.* TO 'icode'@'localhost', 'icode'@'127.0.0.1';
GRANT ALL ON icode_other.* TO 'icode'@'localhost', 'icode'@'127.0.0.1';
SQL

# Redis, kept in memory only
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
	start redis redis-server --bind 127.0.0.1 --port 6379 --save "" --appendonly no --dir "$RUN"
	wait_for Redis "redis-cli -h 127.0.0.1 -p 6379 ping"
fi

# RabbitMQ, with the user that spring.rabbitmq.* names
if ! rabbitmqctl -q await_startup -t 1 >/dev/null 2>&1; then
	start rabbitmq rabbitmq-server
	wait_for RabbitMQ "rabbitmqctl -q await_startup -t 5"
fi
rabbitmqctl -q list_users | grep -q '^icode' || rabbitmqctl -q add_user icode icode >/dev/null
rabbitmqctl -q set_permissions -p / icode '.*' '.*' '.*' >/dev/null

# Kafka, one node in KRaft mode, from Maven Central's org.apache.kafka:kafka_2.13 (scripts/kafka.pom.xml)
if ! port_open 9092; then
	mvn -q -B -f scripts/kafka.pom.xml dependency:build-classpath -Dmdep.outputFile="$RUN/kafka.cp" >/dev/null
	kcp=$(cat "$RUN/kafka.cp")
	mkdir -p "$RUN/kafka"
	cat > "$RUN/kafka/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$RUN/kafka/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
	if [ ! -f "$RUN/kafka/data/meta.properties" ]; then
		java -cp "$kcp" kafka.tools.StorageTool format -c "$RUN/kafka/server.properties" \
			-t "$(java -cp "$kcp" kafka.tools.StorageTool random-uuid 2>/dev/null | tail -n 1)" >>"$RUN/kafka.log" 2>&1
	fi
	start kafka java -Xmx512m -cp "$kcp" kafka.Kafka "$RUN/kafka/server.properties"
	wait_for Kafka "port_open 9092"
fi

# the console stand-in, on the project's classpath
if ! port_open 9090; then
	mvn -q -B dependency:build-classpath -Dmdep.outputFile="$RUN/app.cp" >/dev/null
	start console java -cp "$(cat "$RUN/app.cp")" stubs/console/ConsoleServer.java stubs/console/console.json 9090
	wait_for console "port_open 9090"
fi

# the WeChat API stand-in, HTTPS with the key pair it makes in $RUN/wechat.p12 on its first start
if ! port_open 443; then
	start wechat java stubs/wechat/WeChatServer.java "$RUN/wechat.p12" 443
	wait_for wechat "port_open 443"
fi
